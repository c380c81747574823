/*
 * Marks a deleted span on one document line with a balloon whose content panel is exactly the
 * span's width and one line tall. The span's start and end pixel points feed both the panel size
 * and the balloon anchor, which lies at the span's center. The control reports itself visible only
 * when the span, or the balloon once shown, fits inside the editor's visible area without sticky
 * lines.
 */
package com.android.studio.ml.suggestion.controls

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.BalloonBuilder
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.ui.JBUI
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Point
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Displays a deleted part of the document with an overlay on top of it.
 *
 * Note: the code in this class assumes that the deleted range lies within one line in a document.
 */
internal class DeletionWithinSingleLineControl
private constructor(
  project: Project,
  editor: Editor,
  private val rangeMarker: RangeMarker,
) : BalloonBasedControl(project, editor, listOf(rangeMarker)) {
  companion object {

    /**
     * Colors come from the keys' default attributes, not from the editor's current color scheme.
     */
    private val deletedTextBackgroundKey: TextAttributesKey =
      TextAttributesKey.createTextAttributesKey("EDITOR_SUGGESTION_DELETED_OVERLAY_COLOR")
    private val popupBorderKey: TextAttributesKey =
      TextAttributesKey.createTextAttributesKey("EDITOR_SUGGESTION_POPUP_BORDER")

    internal fun create(
      rangeMarker: RangeMarker,
      project: Project,
      editor: Editor,
    ): EditorSuggestionControl {
      return DeletionWithinSingleLineControl(project, editor, rangeMarker)
    }
  }

  // Pixel points of the range's start and end offsets in editor content coordinates.
  private fun getRangeStartAndEndPoints(): Pair<Point, Point> {
    val deletedRange = rangeMarker.textRange
    val startPoint = editor.offsetToXY(deletedRange.startOffset)
    val endPoint = editor.offsetToXY(deletedRange.endOffset)
    return startPoint to endPoint
  }

  override fun BalloonBuilder.configure(): BalloonBuilder {
    // With a transparent fill, no callout and no shadow, the visible result is a one-unit border
    // around the panel's own background.
    setFillColor(TRANSPARENT)
    setShowCallout(false)
    setBorderInsets(JBUI.insets(1))
    setBorderColor(popupBorderKey.getDefaultAttributes().getForegroundColor())
    setShadow(false)
    return this
  }

  override fun createBalloonContent(): JComponent {
    val (startPoint, endPoint) = getRangeStartAndEndPoints()
    // A range from x=40 to x=96 gives a panel 56 pixels wide.
    val width = endPoint.x - startPoint.x
    return JPanel().apply {
      preferredSize = Dimension(width, editor.getLineHeight())
      background = deletedTextBackgroundKey.defaultAttributes.backgroundColor
      cursor = Cursor(Cursor.TEXT_CURSOR)
    }
  }

  override fun calculateBalloonPosition(content: JComponent): RelativePoint {
    val (startPoint, endPoint) = getRangeStartAndEndPoints()
    // This enforces the single-line assumption: a range spanning lines throws
    // IllegalArgumentException.
    require(startPoint.y == endPoint.y)

    // Midpoint of the span and middle of its line: start (40,100), end (96,100) and line height 18
    // give (68,109).
    val displayPoint = Point((startPoint.x + endPoint.x) / 2, startPoint.y + editor.lineHeight / 2)
    return RelativePoint(editor.contentComponent, displayPoint)
  }

  override val isVisible: Boolean get() {
    val topLeftPoint = editor.offsetToXY(rangeMarker.startOffset)

    // Uses the balloon's size once the balloon is shown, otherwise the size of the deleted range.
    val size = getSizeForIsVisible()
    val bottomRightPoint = Point(topLeftPoint.x + size.width, topLeftPoint.y + size.height)
    val visibleArea = editor.visibleAreaWithoutStickyLines()
    // A range partly scrolled out of view or under sticky lines fails one of the corner checks, so
    // the control is not visible.
    return visibleArea.contains(topLeftPoint) && visibleArea.contains(bottomRightPoint)
  }

  private fun getSizeForIsVisible(): Dimension =
    getContentSize() ?: run {
      val (start, end) = getRangeStartAndEndPoints()
      val width = end.x - start.x
      val height = editor.getLineHeight()
      Dimension(width, height)
    }
}
