/*
 * Icons for tools and permission requests; the basic set loads image files named after each
 * constant.
 */
package com.google.aiplugin.agents

import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icon.PathIconKey

/** An icon shown for a tool or a permission request. */
interface ToolIcon {
  val icon: ToolIconImage?
}

/** The image behind a [ToolIcon]. */
class ToolIconImage(val iconKey: IconKey?)

enum class BasicToolIcon : ToolIcon {
  ANALYZE,
  EDIT,
  READ,
  LIST,
  SEARCH,
  WEB;

  /**
   * EDIT, for example, loads "icons/tools/edit.png" relative to BasicToolIcon's class.
   */
  override val icon = ToolIconImage(PathIconKey("icons/tools/${name.lowercase()}.png", BasicToolIcon::class.java))
}
