/*
 * Shows a suggestion as a balloon popup instead of inserting inlays into the editor. Showing the
 * control registers a visible-area listener and focus listeners on the editor content component,
 * all tied to this control's disposal. Each listener calls updateBalloonShown, which creates the
 * balloon when the control is visible and the editor has focus, and disposes it otherwise.
 * Subclasses supply the content, its position and optional builder settings, and a tracker
 * re-positions the balloon whenever the content is resized.
 */
package com.android.studio.ml.suggestion.controls

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonBuilder
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.getApplication
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.PositionTracker
import java.awt.Dimension
import java.awt.Rectangle
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import javax.swing.JComponent
import javax.swing.SwingUtilities

/** A base class for a control that uses [Balloon] to show itself. */
internal sealed class BalloonBasedControl(
  project: Project,
  editor: Editor,
  rangeMarkers: List<RangeMarker>,
) : EditorSuggestionControlBase(project, editor, rangeMarkers) {

  private val balloonPosition = Balloon.Position.below

  /**
   * Non-null exactly while a balloon exists; it is set and cleared only in updateBalloonShown.
   */
  private var balloonHolder: BalloonHolder? = null

  final override fun insertsInlaysInEditor(): Boolean = false

  final override fun doShow(): Boolean {
    // Scrolling can move the anchor in or out of view, so visibility is re-evaluated; the listener
    // is removed when this control is disposed.
    editor.scrollingModel.addVisibleAreaListener({ updateBalloonShown() }, this)

    val focusListener =
      object : FocusAdapter() {
        // Deferred with invokeLater, which runs on the event dispatch thread that
        // updateBalloonShown requires.
        override fun focusGained(e: FocusEvent): Unit =
          getApplication().invokeLater { updateBalloonShown() }

        override fun focusLost(e: FocusEvent): Unit =
          getApplication().invokeLater { updateBalloonShown() }
      }
    editor.contentComponent.addFocusListener(focusListener)
    // Tying removal to this control's disposal keeps the listener from outliving the control.
    Disposer.register(this) { editor.contentComponent.removeFocusListener(focusListener) }

    // Evaluated once right away so the balloon can appear without waiting for a scroll or a focus
    // change.
    updateBalloonShown()

    return true
  }

  override val hintKind: HintKind get() {
    // The hint goes at the end of the line holding the first marker's start, or at offset 0 with
    // no markers; a marker at offset 15 on a line spanning 10 to 30 gives offset 30.
    val marker = rangeMarkers.firstOrNull() ?: return ShowHintAtOffset(0)
    val document = editor.document
    val lineNumber = document.getLineNumber(marker.startOffset)
    return ShowHintAtOffset(document.getLineEndOffset(lineNumber))
  }

  /**
   * Returns null when no balloon exists or its content is off screen; otherwise it converts the
   * content's location from its parent's coordinates into the editor content component's.
   */
  override fun getVisualBoundsInEditorComponent(): Rectangle? {
    val component = balloonHolder?.component ?: return null
    if (!component.isShowing) {
      return null
    }
    val topLeftInEditor =
      SwingUtilities.convertPoint(component.parent, component.location, editor.contentComponent)
    return Rectangle(topLeftInEditor, component.size)
  }

  protected fun getContentSize(): Dimension? = balloonHolder?.component?.size

  /**
   * Returns the x distance of the first pair of adjacent offsets on the same visual row, skipping
   * pairs split by a line break; offsets 0 and 1 at x=4 and x=11 give 7. An empty document gives
   * 0.
   */
  protected fun estimateCharacterWidth(): Int {
    for (offset in 1..editor.document.textLength) {
      val charPoint = editor.offsetToXY(offset)
      val prevCharPoint = editor.offsetToXY(offset - 1)
      if (charPoint.y != prevCharPoint.y) {
        // Both points must be on the same line, otherwise we can't calculate the width
        continue
      }
      return charPoint.x - prevCharPoint.x
    }
    return 0
  }

  @RequiresEdt
  private fun updateBalloonShown() {
    // Because creation needs no existing holder and disposal needs one, repeated calls with an
    // unchanged state do nothing.
    val shouldBeVisible = isVisible && editor.contentComponent.hasFocus()
    val localBalloonHolder = balloonHolder
    if (shouldBeVisible && localBalloonHolder == null) {
      var content = createBalloonContent()
      val tracker = BalloonPositionTracker(content)
      val balloon = createBalloon(content)
      // Showing through the tracker lets calculateBalloonPosition supply the location instead of a
      // fixed point.
      balloon.show(tracker, balloonPosition)
      val newBalloonHolder = BalloonHolder(balloon, content)
      // Registering under this control disposes the holder, and with it the balloon, when the
      // control is disposed.
      Disposer.register(this, newBalloonHolder)
      balloonHolder = newBalloonHolder
    } else if (!shouldBeVisible && localBalloonHolder != null) {
      Disposer.dispose(localBalloonHolder)
      balloonHolder = null
    }
  }

  private fun createBalloon(content: JComponent): Balloon {
    // Key presses, outside clicks, frame resizes and actions don't hide the balloon, so showing
    // and hiding stay with updateBalloonShown; a zero animation cycle shows it without animation.
    val balloonBuilder =
      JBPopupFactory.getInstance()
        .createBalloonBuilder(content)
        .setHideOnKeyOutside(false)
        .setHideOnClickOutside(false)
        .setHideOnFrameResize(false)
        .setHideOnAction(false)
        .setAnimationCycle(0)
    // configure runs after these defaults, so subclass settings override them.
    return balloonBuilder.configure().createBalloon()
  }

  protected abstract fun createBalloonContent(): JComponent

  /**
   * The default leaves the builder unchanged.
   */
  protected open fun BalloonBuilder.configure(): BalloonBuilder {
    return this
  }

  /** Calculates the balloon position, called by [BalloonPositionTracker] */
  protected abstract fun calculateBalloonPosition(content: JComponent): RelativePoint

  /**
   * [BalloonPositionTracker] recalculates the position of the balloon whenever the balloon's
   * content is resized.
   */
  private inner class BalloonPositionTracker(private val content: JComponent) :
    PositionTracker<Balloon>(editor.contentComponent) {

    init {
      // A resize calls revalidate, which recomputes the location through recalculateLocation.
      content.addComponentListener(
        object : ComponentAdapter() {
          override fun componentResized(e: ComponentEvent) {
            this@BalloonPositionTracker.revalidate()
          }
        }
      )
    }

    override fun recalculateLocation(balloon: Balloon) = calculateBalloonPosition(content)
  }

  private data class BalloonHolder(val balloon: Balloon, val component: JComponent) :
    Disposable.Default {
    init {
      // Disposing the holder disposes the balloon too.
      Disposer.register(this, balloon)
    }
  }
}
