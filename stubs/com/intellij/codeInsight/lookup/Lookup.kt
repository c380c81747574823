// Stand-in for the IDE's completion lookup: its background colour key.
package com.intellij.codeInsight.lookup

import com.intellij.openapi.editor.colors.ColorKey
import java.awt.Color

interface Lookup {
  companion object {
    val LOOKUP_COLOR: ColorKey = ColorKey.createColorKey("LOOKUP_COLOR", Color(0xEBF4FE))
  }
}
