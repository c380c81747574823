/*
 * Builds the editor suggestion controls for an anchored diff chunk, each tied to the factory's
 * project and the given editor. The overloads that take only a chunk work out the highlighted
 * snippets or rows from the chunk's text, using the project and the editor's file. They then hand
 * off to the overload that takes explicit display data, which calls the matching control's create
 * function. The single-line inline path rejects chunks whose original or new text contains a
 * newline.
 */
package com.android.studio.ml.suggestion.controls

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplayRow
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplaySnippet
import com.android.studio.ml.suggestion.controls.viewmodel.DiffStyle
import com.android.studio.ml.suggestion.controls.viewmodel.createHighlightedRowsNewLines
import com.android.studio.ml.suggestion.controls.viewmodel.createHighlightedRowsOriginalLines
import com.android.studio.ml.suggestion.controls.viewmodel.createHighlightedSnippetsForSingleLineChunk
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

private class EditorSuggestionControlFactoryImpl private constructor(
  private val project: Project,
) : EditorSuggestionControlFactory {

  override fun createInlineReplacement(
    chunk: AnchoredDiffChunk,
    editor: Editor,
  ): EditorSuggestionControl? {
    // This is not meant to be used for multi-line replacements
    require(!chunk.originalContent.contains('\n'))
    // Either check throws IllegalArgumentException on a line break, so multi-line chunks must go
    // through createBlockReplacement instead.
    require(!chunk.newContent.contains('\n'))

    return createInlineReplacement(
      chunk,
      editor,
      createHighlightedSnippetsForSingleLineChunk(chunk, project, editor.safeVirtualFile()),
    )
  }

  override fun createInlineReplacement(
    chunk: AnchoredDiffChunk,
    editor: Editor,
    snippets: List<CodeDisplaySnippet>,
  ): EditorSuggestionControl? {
    // May return null: InlineReplacementSuggestionControl.create gives null when the platform has
    // no inline component alignment.
    return InlineReplacementSuggestionControl.create(snippets, chunk, project, editor)
  }

  override fun createBlockReplacement(
    chunk: AnchoredDiffChunk,
    editor: Editor,
  ): EditorSuggestionControl {
    // A pure insertion passes no original rows, so only the new rows are drawn; for example,
    // original "  " and new "foo()" give an empty originalRows list.
    return createBlockReplacement(
      chunk,
      editor,
      if (chunk.originalContent.isBlank() && !chunk.newContent.isBlank()) listOf()
      else createHighlightedRowsOriginalLines(chunk, project, editor.safeVirtualFile()),
      createHighlightedRowsNewLines(chunk, project, editor.safeVirtualFile()),
    )
  }

  override fun createBlockReplacement(
    chunk: AnchoredDiffChunk,
    editor: Editor,
    originalRows: List<CodeDisplayRow>,
    newRows: List<CodeDisplayRow>,
  ): EditorSuggestionControl {
    return BlockReplacementSuggestionControl.create(
      originalRows,
      newRows,
      chunk,
      project,
      editor,
      compactRender = true,
    )
  }

  override fun createInsertionWithinSingleLine(
    chunk: AnchoredDiffChunk,
    editor: Editor,
    newSnippets: List<CodeDisplaySnippet>,
  ): EditorSuggestionControl {
    return InsertionInSingleLineControl(project, editor, chunk.rangeMarker, newSnippets)
  }

  override fun createAggregate(
    childSuggestions: List<EditorSuggestionControl>
  ): EditorSuggestionControl {
    return AggregateEditorSuggestionControl(project, childSuggestions)
  }

  override fun createDeletionWithinSingleLine(
    chunk: AnchoredDiffChunk,
    editor: Editor,
  ): EditorSuggestionControl {
    return DeletionWithinSingleLineControl.create(chunk.rangeMarker, project, editor)
  }

  override fun createReplacementWithinSingleLine(
    chunk: AnchoredDiffChunk,
    editor: Editor,
  ): EditorSuggestionControl {
    val snippets = createHighlightedSnippetsForSingleLineChunk(chunk, project, editor.safeVirtualFile())
    // Only snippets styled New are kept, so this control receives the inserted text and never the
    // removed or unchanged parts.
    val newTextSnippets = snippets.filter { it.diffStyle == DiffStyle.New }
    return ReplacementWithinSingleLineControl.create(chunk.rangeMarker, project, editor, newTextSnippets)
  }

  /**
   * When editor.virtualFile is null, falls back to the file behind the editor's document. If
   * neither yields a file, requireNotNull throws IllegalArgumentException, so every highlighting
   * overload above fails for editors with no backing file.
   */
  private fun Editor.safeVirtualFile(): VirtualFile =
    requireNotNull(virtualFile ?: FileDocumentManager.getInstance().getFile(document))
}
