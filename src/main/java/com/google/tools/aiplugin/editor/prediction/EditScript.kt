package com.google.tools.aiplugin.editor.prediction

import kotlinx.serialization.Serializable

/** One proposed change: in the 1-based [line], the text [before] at [offset] from the line's start becomes [after]. */
@Serializable
data class Delta(val line: Int, val offset: Int, val before: String, val after: String)

/** The changes a prediction proposes, in document order, on the document [text] they were predicted for. */
class EditScript(val deltas: List<Delta>, private val text: CharSequence) {
  /** The length of the 1-based [line] of the text, without its line break. */
  fun lineLength(line: Int): Int = text.lineSequence().elementAtOrNull(line - 1)?.length ?: 0
}
