package com.google.tools.aiplugin.editor.prediction.grouping

/**
 * [GroupingJustification] base class for all pairwise classifications. These justifications will
 * group consecutive deltas as long as their line numbers and offsets match a pattern and they are
 * similar according to [areSimilar].
 */
internal sealed class PairwiseDeltaJustification : GroupingJustificationBase() {
  /** This function determines if two edits are similar or not. */
  protected abstract fun areSimilar(cur: DeltaWithMetadata, next: DeltaWithMetadata): Boolean

  final override fun tryGroup(deltas: List<DeltaWithMetadata>, startIndex: Int): GroupedChange? {
    if (startIndex >= deltas.size) {
      return null
    }

    val first = deltas[startIndex]
    val group = buildList {
      // Walks adjacent pairs and stops at the first failing pair, so a group is always a
      // contiguous run.
      for (i in startIndex..<deltas.size - 1) {
        val cur = deltas[i]
        val next = deltas[i + 1]
        if (!meetsLineRequirements(first, cur, next)) break
        // Similarity is checked against the first delta rather than cur, so members cannot drift.
        if (!areSimilar(first, next)) break
        // This is true only on the first pass, where cur is first; later passes add next alone.
        if (isEmpty()) add(cur)
        add(next)
      }
    }

    if (group.size < 2) return null
    return GroupedChange.MultiDeltaGroup(group, this)
  }
}
