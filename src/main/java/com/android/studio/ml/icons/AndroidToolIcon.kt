/*
 * Provides icons for the Android tools, each loaded from a PNG named after the constant, so DEPLOY
 * becomes icons/tools/deploy.png.
 */
package com.android.studio.ml.icons

import com.google.aiplugin.agents.ToolIcon
import com.google.aiplugin.agents.ToolIconImage
import org.jetbrains.jewel.ui.icon.PathIconKey

/** Icons of the Android tools; each key points at `icons/tools/<name>.png`. */
enum class AndroidToolIcon : ToolIcon {
  DEPLOY,
  DEVICE,
  TIMER;

  /**
   * The path is resolved against AndroidToolIcon's class, so the images must sit among this
   * plug-in's resources.
   */
  override val icon = ToolIconImage(PathIconKey("icons/tools/${name.lowercase()}.png", AndroidToolIcon::class.java))
}
