package com.google.tools.aiplugin.editor.predictionservices.controls

import com.android.studio.ml.suggestion.controls.EditorSuggestionControlFactory
import com.google.tools.aiplugin.editor.prediction.EditScript
import com.google.tools.aiplugin.editor.prediction.grouping.AnchoredGroupedChange
import com.google.tools.aiplugin.editor.prediction.grouping.filter
import com.google.tools.aiplugin.editor.prediction.grouping.toAnchoredChanges
import com.google.tools.aiplugin.editor.prediction.grouping.toGroupedChanges
import com.google.tools.aiplugin.editor.predictionservices.controls.rules.CreateControlRule
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.ui.SimpleListCellRenderer

@Service(Service.Level.PROJECT)
class ControlCreator(private val project: Project) {
  companion object {
    fun getInstance(project: Project) = project.service<ControlCreator>()
  }

  /** Different policies for how suggestions should be separated into multiple controls. */
  enum class AggregationPolicy {
    /** Default case of no aggregation: create a control for each chunk that needs one. */
    NO_AGGREGATION,

    /** Same as [NO_AGGREGATION], except that the first inserted chunk gets a separate control. */
    FIRST_CONTROL_SEPARATE,

    /**
     * Aggregate as much as possible in a single control.
     *
     * This means "maximum set of non-overlapping chunks" in most cases.
     */
    MAXIMAL_AGGREGATION;

    /**
     * Turns the constant name into a display label, e.g. FIRST_CONTROL_SEPARATE becomes "First
     * control separate".
     */
    private val presentableName: String
      get() = name.lowercase().replace('_', ' ').replaceFirstChar { c ->
        if (c.isLowerCase()) c.titlecase() else "$c"
      }

    companion object {
      /** List cell renderer showing policies with names in a human-friendly format. */
      val LIST_CELL_RENDERER: SimpleListCellRenderer<AggregationPolicy> =
        SimpleListCellRenderer.create("") { it.presentableName }
    }
  }

  /**
   * Given an [EditScript] for the file open in [editor], builds the list of controls for its grouped changes.
   * Changes that no rule handles get a block replacement control per chunk.
   */
  fun createControlsFromEditScript(
    editScript: EditScript,
    editor: Editor,
    aggregationPolicy: AggregationPolicy,
  ): List<ControlWithChunks> {
    // Fetched once and shared by every grouped change in this script.
    val controlFactory = EditorSuggestionControlFactory.getInstance(project)
    // The PSI file may be null when the document has none; grouping receives it as is.
    return toGroupedChanges(editScript.filter(), PsiDocumentManager.getInstance(project).getPsiFile(editor.document))
      .toAnchoredChanges(editor.document)
      .flatMap { anchoredGroupedChange ->
        createForGroupedChange(anchoredGroupedChange, editor, controlFactory, aggregationPolicy)
      }
  }

  private fun createForGroupedChange(
    anchoredGroupedChange: AnchoredGroupedChange,
    editor: Editor,
    controlFactory: EditorSuggestionControlFactory,
    aggregationPolicy: AggregationPolicy,
  ): List<ControlWithChunks> {
    // Rules run lazily in priority order, so once one rule returns a non-empty list, no later rule
    // runs. If every rule returns empty, each chunk gets its own block replacement control.
    return CreateControlRule.PRIORITIZED_RULE_LIST
      .asSequence()
      .map { rule ->
        rule.create(
          anchoredGroupedChange = anchoredGroupedChange,
          editor = editor,
          project = project,
          controlFactory = controlFactory,
          aggregationPolicy = aggregationPolicy,
        )
      }.firstOrNull { result -> !result.isEmpty() }
      ?: anchoredGroupedChange.anchoredDiffChunks
        .map { anchoredDiffChunk ->
          ControlWithChunks(
            control = controlFactory.createBlockReplacement(anchoredDiffChunk, editor),
            chunks = listOf(anchoredDiffChunk)
          )
        }
  }
}
