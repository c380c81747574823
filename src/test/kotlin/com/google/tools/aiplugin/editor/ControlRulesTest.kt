/*
 * Checks two steps of next-edit suggestions. First, grouping the deltas of an edit script into
 * grouped changes. Second, turning deltas into editor controls under an aggregation policy. Deltas
 * carry a 1-based line, a column offset, and the text before and after. Both helpers reduce each
 * result to a short label so a whole outcome compares as one list.
 */
package com.google.tools.aiplugin.editor

import com.google.tools.aiplugin.editor.prediction.Delta
import com.google.tools.aiplugin.editor.prediction.EditScript
import com.google.tools.aiplugin.editor.prediction.grouping.GroupedChange
import com.google.tools.aiplugin.editor.prediction.grouping.filter
import com.google.tools.aiplugin.editor.prediction.grouping.toGroupedChanges
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator.AggregationPolicy
import kotlin.test.Test
import kotlin.test.assertEquals

class ControlRulesTest {
  /**
   * Each delta inserts "val xN = 1" at column 0 of line N and removes nothing.
   */
  private fun additions(vararg lines: Int) = lines.map { Delta(it, 0, "", "val x$it = 1") }

  /**
   * The script is filtered before grouping. A group shows its justification's class and its lines
   * in group order, and a lone delta shows as single.
   */
  private fun groups(text: String, deltas: List<Delta>) = toGroupedChanges(EditScript(deltas, text).filter(), null).map {
    when (it) {
      is GroupedChange.MultiDeltaGroup -> "${it.justification::class.simpleName}:${it.deltas.map { d -> d.lineNumber }}"
      is GroupedChange.SingleDelta -> "single:${it.delta.lineNumber}"
    }
  }

  @Test
  fun `pure additions on following empty lines group, up to ten lines from the first, and a line in between breaks them`() {
    val empty = "\n".repeat(20)
    assertEquals(listOf("PureAdditionLine:[2, 3, 4]", "single:6"), groups(empty, additions(2, 3, 4, 6)))
    assertEquals(listOf("PureAdditionLine:${(1..11).toList()}", "single:12"), groups(empty, additions(*(1..12).toList().toIntArray())))
    // Text on the line, a change within a line or a no-op is not a line to fill.
    val text = "a\n\nb\n\n"
    assertEquals(listOf("single:1", "single:2"), groups(text, listOf(Delta(1, 1, "", "x"), Delta(2, 0, "", "y"), Delta(3, 0, "b", "b"))))
    // A line that brings two line breaks makes the next line to fill the one before it.
    assertEquals(listOf("PureAdditionLine:[5, 4]"), groups(empty, listOf(Delta(5, 0, "", "a\nb\n"), Delta(4, 0, "", "c"))))
    assertEquals(listOf("single:5", "single:6"), groups(empty, listOf(Delta(5, 0, "", "a\nb\n"), Delta(6, 0, "", "c"))))
  }

  @Test
  fun `the first matching rule picks the control, and the policy splits grouped lines into controls`() = EditorFixture("val a = 1\nval bc = 2\nval d = 3\n\n\n\n").use { f ->
    fun controls(policy: AggregationPolicy, vararg deltas: Delta) = edt {
      ControlCreator.getInstance(f.project).createControlsFromEditScript(EditScript(deltas.toList(), f.document.text), f.editor, policy)
        .map { "${it.control::class.simpleName}:${it.chunks.size}" }
    }
    val maximal = AggregationPolicy.MAXIMAL_AGGREGATION
    assertEquals(listOf("DeletionWithinSingleLineControl:1"), controls(maximal, Delta(2, 5, "c", "")))
    assertEquals(listOf("InsertionInSingleLineControl:1"), controls(maximal, Delta(2, 6, "", "d")))
    assertEquals(listOf("InlineReplacementSuggestionControl:1"), controls(maximal, Delta(1, 4, "a", "b")))
    assertEquals(listOf("BlockReplacementSuggestionControl:1"), controls(maximal, Delta(3, 0, "val d = 3", "val d =\n  3")))
    val lines = arrayOf(Delta(4, 0, "", "x"), Delta(5, 0, "", "y"), Delta(6, 0, "", "z"))
    assertEquals(listOf("AggregateEditorSuggestionControl:3"), controls(maximal, *lines))
    assertEquals(List(3) { "BlockReplacementSuggestionControl:1" }, controls(AggregationPolicy.NO_AGGREGATION, *lines))
    assertEquals(listOf("BlockReplacementSuggestionControl:1", "AggregateEditorSuggestionControl:2"), controls(AggregationPolicy.FIRST_CONTROL_SEPARATE, *lines))
  }
}
