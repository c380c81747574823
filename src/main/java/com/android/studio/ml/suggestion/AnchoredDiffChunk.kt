/*
 * Records a suggested edit tied to a place in an editor document, so it can be shown or applied
 * later, even after other edits move that place.
 */
package com.android.studio.ml.suggestion

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.util.TextRange

/**
 * A change not applied yet: the text under [rangeMarker], [originalContent], is to become [newContent]. The marker
 * follows edits elsewhere in the document. Chunks are equal only to themselves.
 */
class AnchoredDiffChunk private constructor(
  val rangeMarker: RangeMarker,
  val originalContent: String,
  val newContent: String,
) {
  companion object {
    /**
     * Captures the range's current text as originalContent. For "val x = 1" with range 8..9 and
     * newText "2", the chunk changes "1" into "2".
     */
    fun forUncommittedChange(document: Document, range: TextRange, newText: String) =
      AnchoredDiffChunk(document.createRangeMarker(range), document.getText(range), newText)
  }
}
