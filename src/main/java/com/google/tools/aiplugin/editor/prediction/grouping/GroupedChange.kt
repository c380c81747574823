/*
 * Prepares predicted deltas for display. filter drops deltas that change nothing and attaches each
 * delta's line length. toGroupedChanges then walks the deltas left to right, letting each
 * justification try to claim a run starting at the current index. IndividualDeltaJustification
 * defines pairwise similarity as both deltas being valid alone.
 */
package com.google.tools.aiplugin.editor.prediction.grouping

import com.google.tools.aiplugin.editor.prediction.Delta
import com.google.tools.aiplugin.editor.prediction.EditScript
import com.intellij.psi.PsiFile
import kotlin.math.abs

/** A [delta] with the facts grouping needs about its place in its line. */
internal data class DeltaWithMetadata(
  /** 1-based, in the current document. */
  val lineNumber: Int,
  val delta: Delta,
  /** The length of the delta's line, without its line break. */
  val lineLength: Int,
) {
  val isPureAddition: Boolean
    get() = delta.before.isEmpty() && delta.after.isNotEmpty()
  val isAtStartOfLine: Boolean
    get() = delta.offset == 0
  /**
   * True when the replaced text reaches the line end; for example, offset 4 replacing 3 characters
   * on a 7-character line.
   */
  val isAtEndOfLine: Boolean
    get() = delta.offset + delta.before.length == lineLength

  /** Line breaks the delta adds, less those it removes. */
  val addedNewlines: Int
    get() = delta.after.count { it == '\n' } - delta.before.count { it == '\n' }
}

/** Deltas shown together, or a single one. */
internal sealed class GroupedChange {
  abstract val deltas: List<DeltaWithMetadata>

  data class SingleDelta(val delta: DeltaWithMetadata) : GroupedChange() {
    // Built on each access, so every read returns a new one-element list.
    override val deltas: List<DeltaWithMetadata>
      get() = listOf(delta)
  }

  data class MultiDeltaGroup(override val deltas: List<DeltaWithMetadata>, val justification: GroupingJustification) :
    GroupedChange()
}

/** Why deltas were grouped. */
internal sealed interface GroupingJustification

/** The deltas were not grouped. */
internal object NoGrouping : GroupingJustification

internal sealed class GroupingJustificationBase : GroupingJustification {
  /** The longest group of two or more deltas starting at [startIndex] that this justification allows, or null. */
  abstract fun tryGroup(deltas: List<DeltaWithMetadata>, startIndex: Int): GroupedChange?

  /** Whether [next] may follow [cur] in a group that starts with [first]. */
  protected abstract fun meetsLineRequirements(first: DeltaWithMetadata, cur: DeltaWithMetadata, next: DeltaWithMetadata): Boolean

  /** True when [b]'s line is at most [span] lines away from [a]'s. */
  protected fun areWithinLineSpan(a: DeltaWithMetadata, b: DeltaWithMetadata, span: Int) = abs(b.lineNumber - a.lineNumber) <= span
}

/** Groups deltas that are each valid on their own. */
internal sealed class IndividualDeltaJustification : PairwiseDeltaJustification() {
  abstract fun isValid(delta: DeltaWithMetadata): Boolean

  /**
   * Final, so subclasses supply only isValid; a pair is similar exactly when both members are
   * valid.
   */
  final override fun areSimilar(cur: DeltaWithMetadata, next: DeltaWithMetadata) = isValid(cur) && isValid(next)
}

/** The justifications tried at each delta, first match wins. */
private val JUSTIFICATIONS: List<GroupingJustificationBase> = listOf(PureAdditionLine)

/** The script's deltas that change something, in its order, with their metadata. */
internal fun EditScript.filter(): List<DeltaWithMetadata> =
  deltas.filter { it.before != it.after }.map { DeltaWithMetadata(it.line, it, lineLength(it.line)) }

/**
 * Groups consecutive [deltas] by the first justification that groups them; the others stay single. Each delta is in
 * exactly one change, in order. [psiFile] is for language-aware justifications.
 */
internal fun toGroupedChanges(deltas: List<DeltaWithMetadata>, psiFile: PsiFile?): List<GroupedChange> = buildList {
  var i = 0
  while (i < deltas.size) {
    // Justifications are tried in list order and the first non-null group wins; with one entry,
    // every group comes from PureAdditionLine.
    val group = JUSTIFICATIONS.firstNotNullOfOrNull { it.tryGroup(deltas, i) }
    add(group ?: GroupedChange.SingleDelta(deltas[i]))
    // Skips all deltas the group claimed, so none is placed twice; for example, a three-delta
    // group at index 2 moves i to 5. The loop relies on groups starting at i.
    i += group?.deltas?.size ?: 1
  }
}
