// Stand-in for the IDE's default language colour keys.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.colors.TextAttributesKey

object DefaultLanguageHighlighterColors {
  val INLAY_DEFAULT: TextAttributesKey = TextAttributesKey.createTextAttributesKey("INLAY_DEFAULT")
}
