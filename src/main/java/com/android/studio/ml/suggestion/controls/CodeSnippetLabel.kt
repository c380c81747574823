/*
 * Renders one code snippet as a Swing label in the editor's font, and paints a background only
 * when the attributes key has a default background colour.
 */
package com.android.studio.ml.suggestion.controls

import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplaySnippet
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import javax.swing.JLabel

/** A snippet of code in the editor's font, on the background of [backgroundKey] if any. */
class CodeSnippetLabel(snippet: CodeDisplaySnippet, backgroundKey: TextAttributesKey?, editor: Editor) : JLabel(snippet.text) {
  init {
    font = editor.contentComponent.font
    backgroundKey?.defaultAttributes?.backgroundColor?.let {
      background = it
      isOpaque = true
    }
  }
}
