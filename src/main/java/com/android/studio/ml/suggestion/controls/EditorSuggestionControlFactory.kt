/*
 * Declares the operations that turn an AnchoredDiffChunk and its Editor into an
 * EditorSuggestionControl, in inline, block and single-line forms. Several operations have an
 * overload that takes display snippets or rows the caller has already built. Only the
 * inline-replacement overloads may return null. Callers get the implementation through
 * getInstance, which looks it up as a project service.
 */
package com.android.studio.ml.suggestion.controls

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplayRow
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplaySnippet
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/**
 * Factory for creating [EditorSuggestionControl] instances.
 */
interface EditorSuggestionControlFactory {
  /** Converts a [AnchoredDiffChunk] into a [EditorSuggestionControl] */
  fun createInlineReplacement(
    chunk: AnchoredDiffChunk,
    editor: Editor,
  ): EditorSuggestionControl?

  fun createInlineReplacement(
    chunk: AnchoredDiffChunk,
    editor: Editor,
    snippets: List<CodeDisplaySnippet>,
  ): EditorSuggestionControl?

  fun createBlockReplacement(chunk: AnchoredDiffChunk, editor: Editor): EditorSuggestionControl

  /**
   * Takes both the original and the new rows, so the caller decides what each side of the block
   * shows.
   */
  fun createBlockReplacement(
    chunk: AnchoredDiffChunk,
    editor: Editor,
    originalRows: List<CodeDisplayRow>,
    newRows: List<CodeDisplayRow>,
  ): EditorSuggestionControl

  /**
   * Builds one control from controls that were already created.
   */
  fun createAggregate(childSuggestions: List<EditorSuggestionControl>): EditorSuggestionControl

  /**
   * Like the replacement and insertion operations below, this one returns a non-null control.
   */
  fun createDeletionWithinSingleLine(
    chunk: AnchoredDiffChunk,
    editor: Editor
  ): EditorSuggestionControl

  fun createReplacementWithinSingleLine(
    chunk: AnchoredDiffChunk,
    editor: Editor
  ): EditorSuggestionControl

  /**
   * Unlike the deletion and replacement forms, insertion needs the new snippets to be passed in.
   */
  fun createInsertionWithinSingleLine(
    chunk: AnchoredDiffChunk,
    editor: Editor,
    newSnippets: List<CodeDisplaySnippet>,
  ): EditorSuggestionControl

  companion object {
    /**
     * Each Project resolves its own registered implementation.
     */
    fun getInstance(project: Project): EditorSuggestionControlFactory =
      project.service<EditorSuggestionControlFactory>()
  }
}
