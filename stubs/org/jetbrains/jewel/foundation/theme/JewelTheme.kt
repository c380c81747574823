// Stand-in for Jewel's theme: the colours of the IDE's light look.
package org.jetbrains.jewel.foundation.theme

import androidx.compose.ui.graphics.Color

object JewelTheme {
  /**
   * Fixed light-look colours, where Jewel reads them from the current theme.
   */
  val globalColors = GlobalColors(TextColors(normal = Color(0xFF000000), info = Color(0xFF6C707E)))
}

class GlobalColors(val text: TextColors)

class TextColors(val normal: Color, val info: Color)
