/*
 * Draws a single-line replacement as a bordered row of highlighted snippet labels inside an inline
 * inlay placed just after the chunk's folded text. create checks that the editor owns the chunk's
 * document and that inline alignment exists before building the control. doShow folds the anchored
 * range and adds the inlay at the fold's end offset, disposing the control if either step fails.
 * The accept hint goes at the end of the line where the chunk starts.
 */
package com.android.studio.ml.suggestion.controls

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplaySnippet
import com.android.studio.ml.suggestion.controls.viewmodel.DiffStyle
import com.intellij.openapi.editor.ComponentInlayAlignment
import com.intellij.openapi.editor.ComponentInlayAlignmentCompat
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.addComponentInlay
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.RoundedLineBorder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.JBUI.Borders.customLine
import com.intellij.util.ui.JBUI.Borders.emptyLeft
import com.intellij.util.ui.JBUI.Borders.emptyRight
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

class InlineReplacementSuggestionControl private constructor(
  project: Project,
  editor: Editor,
  private val snippets: List<CodeDisplaySnippet>,
  anchoredDiffChunk: AnchoredDiffChunk,
  private val componentInlayAlignment: ComponentInlayAlignment,
) :
  EditorSuggestionControlBase(
    project,
    editor,
    /* rangeMarkers= */ listOf(anchoredDiffChunk.rangeMarker),
  ) {
  override fun insertsInlaysInEditor() = true

  /**
   * Recomputed from the range marker on every read, so the hint follows edits that shift the line.
   */
  override val hintKind: HintKind
    get() = ShowHintAtOffset(getTabToInsertOffset())

  override fun doShow(): Boolean {
    // If folding fails, the control disposes itself and reports that it was not
    // shown.
    val foldedRanges = doFold() ?: return false.also { Disposer.dispose(this) }
    check(foldedRanges.size == 1) {
      "Should have exactly one AnchoredDiffChunk associated with InlineReplacementSuggestionControl!"
    }
    // The inlay goes at the end of the single folded range, right after the hidden original text.
    val diffOffset = foldedRanges.single().endOffset

    // Keeps the inlay visible even though it sits at the boundary of a folded region.
    val properties = InlayProperties().showWhenFolded(true)

    val inlay =
      editor
        .addComponentInlay(
          offset = diffOffset,
          properties = properties,
          component = createDiffComponent(editor, snippets),
          alignment = componentInlayAlignment,
        )
        ?.also { Disposer.register(this, it) }
    // A null inlay takes the same path as a failed fold: the control disposes itself, so true is
    // returned only when the inlay is actually in the editor.
    if (inlay == null) {
      Disposer.dispose(this)
      return false
    }
    return true
  }

  /**
   * Example: a chunk starting at offset 15 on a line spanning offsets 10 to 30 yields 30, the line
   * end without its separator.
   */
  private fun getTabToInsertOffset(): Int {
    val rangeMarker = rangeMarkers.single()
    val document = rangeMarker.document
    val lineNumber = document.getLineNumber(rangeMarker.textRange.startOffset)
    return document.getLineEndOffset(lineNumber)
  }

  companion object {
    private val oldTextAttributesKey = TextAttributesKey.createTextAttributesKey("DIFF_CONFLICT")

    private val newTextAttributesKey = TextAttributesKey.createTextAttributesKey("DIFF_INSERTED")

    internal fun create(
      snippets: List<CodeDisplaySnippet>,
      anchoredChunk: AnchoredDiffChunk,
      project: Project,
      editor: Editor,
    ): EditorSuggestionControl? {
      // Range marker offsets are read against this editor, so both must share one document.
      require(editor.document == anchoredChunk.rangeMarker.document)

      // This is the only case in which create returns null instead of a control.
      val componentInlayAlignment = ComponentInlayAlignmentCompat.INLINE_COMPONENT ?: return null

      return InlineReplacementSuggestionControl(
        project,
        editor,
        snippets,
        anchoredChunk,
        componentInlayAlignment,
      )
    }

    private fun createDiffComponent(
      editor: Editor,
      snippets: List<CodeDisplaySnippet>,
    ): JComponent {
      val panel = JPanel()

      panel.layout = BoxLayout(panel, BoxLayout.X_AXIS)
      val border: RoundedLineBorder =
        IdeBorderFactory.createRoundedBorder(
          JBUI.scale(/* intArc= */ 6),
          JBUI.scale(/* thickness= */ 1),
        )
      border.setColor(JBUI.CurrentTheme.Editor.BORDER_COLOR)
      panel.border = border

      // Each label's background comes from its diff style: Original uses DIFF_CONFLICT, New uses
      // DIFF_INSERTED and None has no background key.
      val labels = snippets.map { CodeSnippetLabel(it, it.backgroundColorKey, editor) }
      labels.adjustLabelBorders(snippets)
      labels.forEach(panel::add)

      return panel
    }

    /**
     * Wraps the existing borders with 1px padding: the first label gets left padding and the last
     * gets right padding. At each change of diff style, for example styles [Original, Original,
     * New] at index 2, label 1 gets right padding and label 2 gets left padding plus a 1px left
     * line in the editor border color, which divides old text from new.
     */
    private fun List<CodeSnippetLabel>.adjustLabelBorders(snippets: List<CodeDisplaySnippet>) =
      forEachIndexed { index, label ->
        // Insert left border
        if (index == 0) {
          label.border = JBUI.Borders.compound(emptyLeft(JBUI.scale(1)), label.border)
        }

        // Insert right border
        if (index == snippets.size - 1) {
          label.border = JBUI.Borders.compound(emptyRight(JBUI.scale(1)), label.border)
        }

        // Inserts internal border separating between orig and new snippets
        if (index > 0 && snippets[index - 1].diffStyle != snippets[index].diffStyle) {
          get(index - 1).let { lastLabel ->
            lastLabel.border = JBUI.Borders.compound(emptyRight(JBUI.scale(1)), lastLabel.border)
          }

          label.border = JBUI.Borders.compound(emptyLeft(JBUI.scale(1)), label.border)
          label.border =
            JBUI.Borders.compound(
              customLine(JBUI.CurrentTheme.Editor.BORDER_COLOR, 0, JBUI.scale(1), 0, 0),
              label.border,
            )
        }
      }

    private val CodeDisplaySnippet.backgroundColorKey: TextAttributesKey?
      get() =
        when (diffStyle) {
          DiffStyle.Original -> oldTextAttributesKey
          DiffStyle.New -> newTextAttributesKey
          DiffStyle.None -> null
        }
  }
}
