/*
 * Shows inserted or replacement text for one line in a balloon under the affected range. The
 * balloon content is a row of CodeSnippetLabels on the inserted-text background. Its anchor point
 * comes from the range start and the content's preferred width. ReplacementWithinSingleLineControl
 * reuses both unchanged and only adds a factory.
 */
package com.android.studio.ml.suggestion.controls

import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplaySnippet
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.ui.awt.RelativePoint
import java.awt.FlowLayout
import java.awt.Point
import javax.swing.JComponent
import javax.swing.JPanel

/** Shows the text to insert in a line in a balloon just below the insertion point. */
internal open class InsertionInSingleLineControl(
  project: Project,
  editor: Editor,
  private val rangeMarker: RangeMarker,
  private val newSnippets: List<CodeDisplaySnippet>,
) : BalloonBasedControl(project, editor, listOf(rangeMarker)) {
  /**
   * Zero gaps keep the snippets flush, so they read as one line of code.
   */
  override fun createBalloonContent(): JComponent = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
    newSnippets.forEach { add(CodeSnippetLabel(it, newTextKey, editor)) }
  }

  /** The balloon's left edge is at the start of the range. */
  override fun calculateBalloonPosition(content: JComponent): RelativePoint {
    val start = editor.offsetToXY(rangeMarker.startOffset)
    // x is shifted right by half the content width and y moves down one line. For a range starting
    // at (100, 40), content 60 pixels wide and 16-pixel lines, the point is (130, 56).
    return RelativePoint(editor.contentComponent, Point(start.x + content.preferredSize.width / 2, start.y + editor.lineHeight))
  }

  private companion object {
    val newTextKey = TextAttributesKey.createTextAttributesKey("DIFF_INSERTED")
  }
}

/** Shows the text that replaces a range within a line in a balloon just below the range. */
internal class ReplacementWithinSingleLineControl private constructor(
  project: Project,
  editor: Editor,
  rangeMarker: RangeMarker,
  newTextSnippets: List<CodeDisplaySnippet>,
) : InsertionInSingleLineControl(project, editor, rangeMarker, newTextSnippets) {
  companion object {
    fun create(rangeMarker: RangeMarker, project: Project, editor: Editor, newTextSnippets: List<CodeDisplaySnippet>): EditorSuggestionControl =
      ReplacementWithinSingleLineControl(project, editor, rangeMarker, newTextSnippets)
  }
}
