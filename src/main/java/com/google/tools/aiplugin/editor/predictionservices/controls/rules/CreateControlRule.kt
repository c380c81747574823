/*
 * Turns one grouped change into the suggestion controls that show it, each paired with the chunks
 * that accepting it applies. A rule returns an empty list when the change is not its kind. The
 * first rule handles pure-addition groups of any size. The other three, built by singleChunkRule,
 * handle a change of exactly one chunk that deletes, inserts or replaces text inside one line.
 * Their content tests exclude each other, so at most one of them fits a given chunk.
 */
package com.google.tools.aiplugin.editor.predictionservices.controls.rules

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.EditorSuggestionControlFactory
import com.android.studio.ml.suggestion.controls.viewmodel.DiffStyle
import com.android.studio.ml.suggestion.controls.viewmodel.createHighlightedSnippetsForSingleLineChunk
import com.google.tools.aiplugin.editor.prediction.grouping.AnchoredGroupedChange
import com.google.tools.aiplugin.editor.prediction.grouping.PureAdditionLine
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator.AggregationPolicy
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlWithChunks
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project

/** Builds the controls for one grouped change, or none when the rule does not apply to it. */
internal fun interface CreateControlRule {
  fun create(
    anchoredGroupedChange: AnchoredGroupedChange,
    editor: Editor,
    project: Project,
    controlFactory: EditorSuggestionControlFactory,
    aggregationPolicy: AggregationPolicy,
  ): List<ControlWithChunks>

  companion object {
    /** Tried in this order; the first rule with controls wins. */
    val PRIORITIZED_RULE_LIST: List<CreateControlRule> = listOf(
      // Grouped pure-addition lines, split into controls by the aggregation policy: all in one control
      // (MAXIMAL_AGGREGATION), one each (NO_AGGREGATION), or the first one alone and the rest in one control
      // (FIRST_CONTROL_SEPARATE). Each line is shown as a block.
      CreateControlRule { change, editor, _, factory, policy ->
        if (change.justification != PureAdditionLine) return@CreateControlRule emptyList()
        // Every chunk first gets its own block control; the policy then decides how many of these,
        // counted from the front, stay standalone.
        val blocks = change.anchoredDiffChunks.map { ControlWithChunks(factory.createBlockReplacement(it, editor), listOf(it)) }
        // Example with four lines: NO_AGGREGATION keeps four blocks and builds no aggregate;
        // FIRST_CONTROL_SEPARATE keeps the first block plus one aggregate of the other three;
        // MAXIMAL_AGGREGATION builds one aggregate of all four.
        val separate = when (policy) {
          AggregationPolicy.NO_AGGREGATION -> blocks.size
          AggregationPolicy.FIRST_CONTROL_SEPARATE -> 1
          AggregationPolicy.MAXIMAL_AGGREGATION -> 0
        }
        val rest = blocks.drop(separate)
        // An aggregate is added only when blocks remain, so an empty change or NO_AGGREGATION gets
        // none. The aggregate's chunks are the remaining blocks' chunks in their order.
        blocks.take(separate) + listOfNotNull(
          rest.takeIf { it.isNotEmpty() }?.let { ControlWithChunks(factory.createAggregate(it.map { c -> c.control }), it.flatMap { c -> c.chunks }) }
        )
      },
      // Text removed within a line.
      singleChunkRule({ it.newContent.isEmpty() && it.originalContent.isNotEmpty() && '\n' !in it.originalContent }) { chunk, editor, _, factory ->
        factory.createDeletionWithinSingleLine(chunk, editor)
      },
      // Text added within a line.
      singleChunkRule({ it.originalContent.isEmpty() && it.newContent.isNotEmpty() && '\n' !in it.newContent }) { chunk, editor, project, factory ->
        val file = requireNotNull(editor.virtualFile ?: FileDocumentManager.getInstance().getFile(editor.document))
        // The file lookup above throws IllegalArgumentException when neither the editor nor its
        // document has a file. Only snippets with the New diff style are passed to the insertion
        // control.
        val newSnippets = createHighlightedSnippetsForSingleLineChunk(chunk, project, file).filter { it.diffStyle == DiffStyle.New }
        factory.createInsertionWithinSingleLine(chunk, editor, newSnippets)
      },
      // Text replaced within a line: inline where the editor can, else beside the line.
      singleChunkRule({ it.originalContent.isNotEmpty() && it.newContent.isNotEmpty() && '\n' !in it.originalContent + it.newContent }) { chunk, editor, _, factory ->
        factory.createInlineReplacement(chunk, editor) ?: factory.createReplacementWithinSingleLine(chunk, editor)
      },
    )

    /** A rule for a change of one chunk that [applies]. */
    private fun singleChunkRule(
      applies: (AnchoredDiffChunk) -> Boolean,
      create: (AnchoredDiffChunk, Editor, Project, EditorSuggestionControlFactory) -> com.android.studio.ml.suggestion.controls.EditorSuggestionControl,
    ) = CreateControlRule { change, editor, project, factory, _ ->
      val chunk = change.anchoredDiffChunks.singleOrNull()?.takeIf(applies) ?: return@CreateControlRule emptyList()
      // A change with zero or several chunks, or one that fails applies, gets no control here. So
      // a multi-chunk change that is not a pure addition gets no control from any rule in the
      // list.
      listOf(ControlWithChunks(create(chunk, editor, project, factory), listOf(chunk)))
    }
  }
}
