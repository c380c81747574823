/*
 * Builds an inline block that lists a diff chunk's whole lines, the original rows first and the
 * new rows after them, and places it as a component inlay at the chunk's end offset. The create
 * factory only passes in rows that were prepared beforehand. doShow builds the Swing tree through
 * createBlock and rowLabel, which turn each snippet into a CodeSnippetLabel on the background of
 * the original or the new attributes key. The inlay is registered as a child of the control, so
 * disposing the control also takes the block out of the editor.
 */
package com.android.studio.ml.suggestion.controls

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplayRow
import com.intellij.openapi.editor.ComponentInlayAlignment
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.addComponentInlay
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.ui.JBUI
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

/** Shows the lines a chunk changes, original then new, as a block below the chunk. */
internal class BlockReplacementSuggestionControl private constructor(
  project: Project,
  editor: Editor,
  private val chunk: AnchoredDiffChunk,
  private val originalRows: List<CodeDisplayRow>,
  private val newRows: List<CodeDisplayRow>,
  private val compactRender: Boolean,
) : EditorSuggestionControlBase(project, editor, listOf(chunk.rangeMarker)) {
  /**
   * True because doShow places the block in the editor as a component inlay.
   */
  override fun insertsInlaysInEditor() = true

  /** At the end of the chunk's first line. */
  override val hintKind: HintKind
    get() = ShowHintAtOffset(editor.document.getLineEndOffset(editor.document.getLineNumber(chunk.rangeMarker.startOffset)))

  override fun doShow(): Boolean {
    // A null inlay means the editor did not add the block, so doShow reports false instead of
    // treating the control as shown.
    val inlay = editor.addComponentInlay(
      offset = chunk.rangeMarker.endOffset,
      properties = InlayProperties(),
      component = createBlock(),
      alignment = ComponentInlayAlignment.FIT_CONTENT_WIDTH,
    ) ?: return false
    // This ties the inlay to the control, so disposing the control removes the block. Without it
    // the block would stay in the editor after the suggestion is gone.
    Disposer.register(this, inlay)
    return true
  }

  private fun createBlock(): JComponent = JPanel().apply {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    border = JBUI.Borders.customLine(JBUI.CurrentTheme.Editor.BORDER_COLOR, 1, 1, 1, 1)
    // Outside compact mode, the 1-pixel frame also gets an inner left padding of 4 scaled pixels.
    if (!compactRender) border = JBUI.Borders.compound(border, JBUI.Borders.emptyLeft(JBUI.scale(4)))
    originalRows.forEach { add(rowLabel(it, originalKey)) }
    newRows.forEach { add(rowLabel(it, newKey)) }
  }

  private fun rowLabel(row: CodeDisplayRow, key: TextAttributesKey): JComponent = JPanel().apply {
    layout = BoxLayout(this, BoxLayout.X_AXIS)
    isOpaque = false
    row.snippets.forEach { add(CodeSnippetLabel(it, key, editor)) }
  }

  companion object {
    private val originalKey = TextAttributesKey.createTextAttributesKey("DIFF_CONFLICT")
    private val newKey = TextAttributesKey.createTextAttributesKey("DIFF_INSERTED")

    fun create(
      originalRows: List<CodeDisplayRow>,
      newRows: List<CodeDisplayRow>,
      chunk: AnchoredDiffChunk,
      project: Project,
      editor: Editor,
      compactRender: Boolean,
    ): EditorSuggestionControl = BlockReplacementSuggestionControl(project, editor, chunk, originalRows, newRows, compactRender)
  }
}
