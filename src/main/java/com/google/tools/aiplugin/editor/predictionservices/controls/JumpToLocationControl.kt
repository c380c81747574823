/*
 * Shows a single clickable balloon on the top or bottom edge of the editor while the active
 * suggestion control exists but is not visible. Scrolling, a change of selected editor, document
 * edits and one deferred call after construction all run update. Update checks that this editor is
 * selected and that a hidden control exists, then works out the edge and builds a BalloonData. It
 * keeps the current balloon when the new data equals the old, and otherwise disposes it and shows
 * a new one. The balloon and balloonData fields are set together and cleared together in
 * hideBalloon.
 */
package com.google.tools.aiplugin.editor.predictionservices.controls

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.suggestion.actions.NextEditPredictionActions
import com.android.studio.ml.suggestion.controls.EditorSuggestionControl
import com.android.studio.ml.suggestion.controls.asString
import com.android.studio.ml.suggestion.controls.visibleAreaWithoutStickyLines
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.BulkAwareDocumentListener
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBLabel
import com.intellij.util.application
import com.intellij.util.concurrency.annotations.RequiresEdt
import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * The "Jump to an offscreen suggestion".
 *
 * It is a Balloon with a text like "Next Suggestion [hotkey]" shown on the top or bottom edge of the editor if the
 * suggestion is outside the visible area.
 *
 * There is only one Balloon which is moved to a new location if the editor is scrolled or switched to another editor.
 */
internal class JumpToLocationControl(
  private val project: Project,
  private val editor: Editor,
  parentDisposable: Disposable,
  private val activeControlProvider: () -> EditorSuggestionControl?,
) : Disposable.Default {
  /**
   * Data the current balloon was built from, compared with fresh data in update to decide whether
   * to reuse it; null whenever no balloon is shown.
   */
  private var balloonData: BalloonData? = null
  /**
   * Registered as a child of this object, so disposing the control also disposes any balloon still
   * showing.
   */
  private var balloon: Balloon? = null

  init {
    // Should be disposed when the "parentDisposable" is disposed
    Disposer.register(parentDisposable, this)

    // Each listener is tied to this disposable, so all of them stop when the parent disposable is
    // disposed.
    editor.scrollingModel.addVisibleAreaListener({ _ -> update() }, this)
    project.messageBus.connect(this).subscribe(
      FileEditorManagerListener.FILE_EDITOR_MANAGER,
      object : FileEditorManagerListener {
        override fun selectionChanged(event: FileEditorManagerEvent) {
          update()
        }
      },
    )
    editor.document.addDocumentListener(
      object : BulkAwareDocumentListener.Simple {
        override fun afterDocumentChange(document: Document) {
          update()
        }
      },
      this,
    )

    // Runs a first check on the event thread without waiting for a scroll, selection or edit
    // event, since update requires the EDT.
    application.invokeLater { update() }
  }

  @RequiresEdt
  private fun update() {
    // Only the selected text editor may show the balloon; switching tabs reaches here through
    // selectionChanged and hides it in the other editors.
    val isEditorActive = FileEditorManager.getInstance(project).selectedTextEditor == editor
    if (!isEditorActive) {
      hideBalloon()
      return
    }

    val activeControl = activeControlProvider.invoke()
    // With no control, or a control already on screen, there is nothing to jump to.
    if (activeControl == null || activeControl.isVisible) {
      hideBalloon()
      return
    }
    val visibleArea = visibleAreaWithoutStickyLines(editor)
    // Picks the edge by comparing the control's y with the top of the visible area, for example
    // with the area's y at 400, a control at y 120 gives TOP and one at y 900 gives BOTTOM; any
    // control not above the top edge gives BOTTOM.
    val position =
      if (editor.logicalPositionToXY(activeControl.logicalPosition).y < visibleArea.y) {
        BalloonData.Position.TOP
      } else {
        BalloonData.Position.BOTTOM
      }
    // Read on every update, so the label shows the shortcut currently bound to the proceed action.
    val shortcut = KeymapUtil.getPrimaryShortcut(NextEditPredictionActions.PROCEED_ACTION_ID)
    val newData =
      BalloonData(
        editor = editor,
        shortcut = shortcut.asString(),
        shortText =
          activeControl.hintText
            ?: SmlBundle.message("sml.studiobot.suggestion.jump.to.suggestion"),
        longText =
          activeControl.descriptionText
            ?: SmlBundle.message("sml.studiobot.suggestion.scroll.to.active.suggestion"),
        position = position,
      )
    // The data class compares every field, including editor and position. Reusing an equal balloon
    // avoids disposing and recreating it on each scroll event; one that an action hid is shown anew.
    if (balloon?.isDisposed == false && balloonData == newData) {
      // if the balloon is already shown for the given data, keep it
      return
    }
    // The old balloon is disposed before a new one is built, so at most one exists at a time.
    hideBalloon()
    this.balloonData = newData
    createAndShowBalloon(newData)
  }

  private fun createAndShowBalloon(balloonData: BalloonData) {
    // No animation or callout; it closes on an action but not on key presses or clicks outside, or
    // on a frame resize.
    val balloon =
      JBPopupFactory.getInstance()
        .createBalloonBuilder(balloonData.toBalloonContent())
        .setAnimationCycle(0)
        .setHideOnAction(true)
        .setHideOnKeyOutside(false)
        .setHideOnClickOutside(false)
        .setHideOnFrameResize(false)
        .setShowCallout(false)
        .createBalloon()
    // when the parent is disposed, the balloon should be disposed
    Disposer.register(this, balloon)
    // Uses the current visible area, so a scroll that changes the edge moves the balloon to it.
    val balloonPoint = calculateBalloonPosition(balloonData)
    balloon.show(
      balloonPoint,
      when (balloonData.position) {
        // The anchor sits on the top edge, so the balloon opens downward into the editor; BOTTOM
        // mirrors this upward.
        BalloonData.Position.TOP -> Balloon.Position.below // balloon below the point
        BalloonData.Position.BOTTOM -> Balloon.Position.above // balloon above the point
      },
    )
    this.balloon = balloon
  }

  private fun hideBalloon() {
    // Clearing both fields makes the next update build a new balloon instead of comparing against
    // stale data.
    balloon?.let { Disposer.dispose(it) }
    balloon = null
    balloonData = null
  }

  private fun calculateBalloonPosition(data: BalloonData): RelativePoint {
    val visibleArea = visibleAreaWithoutStickyLines(editor)
    val point =
      when (data.position) {
        // Centres on the chosen edge, for example a visible area at x 0, y 400, width 800 and
        // height 600 gives (400, 400) for TOP and (400, 1000) for BOTTOM, relative to the content
        // component.
        BalloonData.Position.TOP -> Point((visibleArea.x + visibleArea.width / 2), visibleArea.y)
        BalloonData.Position.BOTTOM ->
          Point(
            visibleArea.x + visibleArea.width / 2,
            visibleArea.y + visibleArea.height,
          )
      }
    return RelativePoint(editor.contentComponent, point)
  }

  /**
   * Equality of these fields, editor included, decides in update whether the shown balloon is
   * kept.
   */
  private data class BalloonData(
    val editor: Editor,
    val shortcut: String,
    val shortText: String,
    val longText: String,
    val position: Position,
  ) {
    fun toBalloonContent(): JComponent {
      return JPanel(BorderLayout()).apply {
        toolTipText = longText
        val icon =
          when (position) {
            Position.TOP -> AllIcons.Actions.PreviousOccurence
            Position.BOTTOM -> AllIcons.Actions.NextOccurence
          }
        // The short text goes in the label after the shortcut; the long text is shown only as the
        // panel's tooltip.
        add(JBLabel("$shortcut: $shortText", icon, JBLabel.CENTER), BorderLayout.CENTER)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        addMouseListener(
          object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
              // A click performs the proceed action with a context that holds only this editor,
              // and does nothing if no such action is registered.
              val action =
                ActionManager.getInstance()
                  .getAction(NextEditPredictionActions.PROCEED_ACTION_ID) ?: return
              val context = SimpleDataContext.builder().add(CommonDataKeys.EDITOR, editor).build()
              val event = AnActionEvent.createEvent(context, null, "popup", ActionUiKind.NONE, e)
              ActionUtil.performActionDumbAwareWithCallbacks(action, event)
            }
          }
        )
      }
    }

    enum class Position {
      TOP,
      BOTTOM,
    }
  }
}
