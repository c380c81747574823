// Stand-in for Jewel's keys of the IDE's own icons: placeholder images under icons/jewel/.
package org.jetbrains.jewel.ui.icons

import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icon.PathIconKey

object AllIconsKeys {
  object General {
    val Tip: IconKey = PathIconKey("icons/jewel/tip.png", AllIconsKeys::class.java)
  }
}
