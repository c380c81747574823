/*
 * Turns grouped line deltas into diff chunks anchored to document offsets, keeping each group's
 * justification.
 */
package com.google.tools.aiplugin.editor.prediction.grouping

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange

/** An anchored [GroupedChange]. */
internal data class AnchoredGroupedChange(
  val anchoredDiffChunks: List<AnchoredDiffChunk>,
  val justification: GroupingJustification,
)

internal fun List<GroupedChange>.toAnchoredChanges(
  document: Document
): List<AnchoredGroupedChange> = map { groupedChange ->
  val anchoredDiffChunks =
    groupedChange.deltas.map { deltaWithMetadata ->
      val lineStartOffset = document.getLineStartOffset(deltaWithMetadata.lineNumber - 1)
      val deltaStartOffset = lineStartOffset + deltaWithMetadata.delta.offset
      // The range covers the replaced text, so an empty before string gives an empty range,
      // meaning an insertion.
      val deltaEndOffset = deltaStartOffset + deltaWithMetadata.delta.before.length
      AnchoredDiffChunk.forUncommittedChange(
        document,
        TextRange(deltaStartOffset, deltaEndOffset),
        deltaWithMetadata.delta.after,
      )
    }
  /**
   * Only multi-delta groups carry a justification; every other group gets NoGrouping.
   */
  val justification =
    when (groupedChange) {
      is GroupedChange.MultiDeltaGroup -> groupedChange.justification
      else -> NoGrouping
    }
  AnchoredGroupedChange(anchoredDiffChunks, justification)
}
