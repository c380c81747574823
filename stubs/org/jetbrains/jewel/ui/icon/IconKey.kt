// Stand-in for Jewel's icon keys: an image resource path.
package org.jetbrains.jewel.ui.icon

interface IconKey {
  val iconClass: Class<*>

  fun path(isNewUi: Boolean = true): String
}

class PathIconKey(private val path: String, override val iconClass: Class<*>) : IconKey {
  override fun path(isNewUi: Boolean) = path
}
