/*
 * Drives a queue of suggestion controls one at a time. Only the head of the queue is shown;
 * accepting it removes it and shows the next one with the caret moved there, while rejecting or
 * cancelling disposes the whole session. A small state machine gates the proceed and cancel
 * actions. On start, the first control is activated at once if the caret already sits on it.
 * Otherwise the session enters Started with a tab hint and a caret listener, and the control is
 * activated once the user proceeds or moves the caret onto it. Every control and hint is
 * registered as a child disposable of the session, so disposing the session tears them down and
 * empties the queue.
 */
package com.google.tools.aiplugin.editor.predictionservices.session

import com.android.studio.ml.suggestion.controls.EditorSuggestionControl
import com.android.studio.ml.suggestion.controls.FoldingRegionEnforcer
import com.android.studio.ml.suggestion.controls.InlineAcceptHintControl
import com.android.studio.ml.suggestion.controls.RenderedByControl
import com.android.studio.ml.suggestion.controls.ShowHintAtOffset
import com.android.studio.ml.suggestion.controls.TabToProceedHintControl
import com.android.studio.ml.suggestion.session.SuggestionControlSession
import com.google.tools.aiplugin.editor.predictionservices.SuggestionSessionInvalidator
import com.google.tools.aiplugin.editor.predictionservices.actions.NextEditPredictionProceedAction
import com.google.tools.aiplugin.editor.predictionservices.controls.JumpToLocationControl
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.util.Disposer
import com.intellij.util.application
import com.intellij.util.concurrency.annotations.RequiresEdt
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * A suggestion session containing a linear sequence of next edit prediction controls to show one
 * after another as the user accepts them.
 *
 * When the session is started, each control is shown in sequence, with the IDE automatically jumping
 * to each location as the previous suggestion is accepted. When the last suggestion is accepted,
 * the session is over.
 */
class NextEditPredictionControlSession(
  private val editor: Editor,
  controls: List<EditorSuggestionControl>
) : SuggestionControlSession {
  /**
   * The head of this queue is always the current control; once the queue is empty, peek returns
   * null and the session treats that as the end.
   */
  private val controls = ConcurrentLinkedQueue<EditorSuggestionControl>(controls)
  private val listener = AdvancementListener()
  private val foldingEnforcer = FoldingRegionEnforcer(requireNotNull(editor.project), editor, this)

  @Volatile private var tabToMoveControl: TabToProceedHintControl? = null
  @Volatile private var inlineAcceptHintControl: InlineAcceptHintControl? = null

  /**
   * Moves from Initialized through Started and ControlIsActive to Disposed; the flags on each
   * state answer canHandleProceedAction and canHandleCancelAction.
   */
  @Volatile private var state = State.Initialized
  @Volatile private var invalidator: SuggestionSessionInvalidator? = null
  private val autoActivationCaretListener = AutoActivationCaretListener()

  private enum class State(val canHandleProceed: Boolean, val canHandleCancel: Boolean) {
    Initialized(false, true),
    Started(true, true),
    ControlIsActive(true, true),
    Disposed(false, false)
  }

  init {
    require(controls.isNotEmpty()) { "Cannot create session with no controls." }

    // Because each control is a child of the session, disposing the session also disposes every
    // control still waiting in the queue.
    controls.forEach { Disposer.register(this, it) }
  }

  internal fun setInvalidator(invalidator: SuggestionSessionInvalidator) {
    this.invalidator = invalidator
  }

  override fun start() {
    controls.forEach { it.addListener(listener, this) }

    // The jump control is given a control only while one is active; in Initialized, Started or
    // Disposed it sees null.
    val activeControlProvider: () -> EditorSuggestionControl? = {
      if (state == State.ControlIsActive) controls.peek() else null
    }

    editor.project?.let { JumpToLocationControl(it, editor, this, activeControlProvider) }

    val currentControl = requireNotNull(controls.peek())

    // Activation is deferred when showing would move code or the caret is elsewhere; otherwise the
    // first control is activated immediately without moving the caret.
    if (currentControl.movesCodeOnShow() || !isCaretAtControl(currentControl)) {
      editor.caretModel.addCaretListener(autoActivationCaretListener, this)
      tabToMoveControl =
        TabToProceedHintControl(
          editor,
          currentControl::caretOffsetForMove,
          NextEditPredictionProceedAction(),
          this,
          currentControl::getVisualBoundsInEditorComponent
        )
      // Started before the control is shown, so a failed show leaves the session disposed. A
      // control that moves code on show is not shown until it is activated.
      state = State.Started
      if (!currentControl.movesCodeOnShow()) showNextControl(false)
    } else {
      activateCurrentControl(false)
    }
  }

  /**
   * True when the caret equals the control's anchor offset or lies inside any of its range
   * markers, ends included; for example, caret 15 with a marker 10..15 counts.
   */
  private fun isCaretAtControl(control: EditorSuggestionControl): Boolean {
    val offset = editor.caretModel.offset
    val editorOffset: Int = editor.logicalPositionToOffset(control.logicalPosition)

    return editorOffset == offset ||
      control.rangeMarkers.any { offset >= it.startOffset && offset <= it.endOffset }
  }

  private fun activateCurrentControl(moveCaret: Boolean) {
    editor.caretModel.removeCaretListener(autoActivationCaretListener)

    // The field is cleared before activating, which keeps the invariant that handleProceedAction
    // requires: no tab hint exists while a control is active.
    val previousTab = tabToMoveControl
    tabToMoveControl = null
    if (previousTab != null) {
      // The hint is disposed later via invokeLater rather than inline.
      application.invokeLater { Disposer.dispose(previousTab) }
    }
    state = State.ControlIsActive
    showNextControl(moveCaret)
  }

  private fun showNextControl(moveCaret: Boolean) {
    // An empty queue means the last control was already accepted, so the session ends here.
    val control = controls.peek()
    if (control == null) {
      Disposer.dispose(this)
      return
    }
    // Folding regions that cover the control's ranges are kept expanded so the suggestion is not
    // hidden inside a fold.
    control.rangeMarkers.forEach { foldingEnforcer.keepExpanded(it, control) }
    foldingEnforcer.enforce()

    val didShow = control.show()
    // A control that fails to show ends the whole session rather than skipping ahead to the next
    // control.
    if (!didShow) {
      thisLogger().warn("Failed to show control: $control")
      Disposer.dispose(this)
      return
    }

    if (moveCaret) {
      editor.caretModel.moveToOffset(control.caretOffsetForMove())
      // The editor scrolls only when the control is off screen, and then centers its position.
      if (!control.isVisible) {
        editor.scrollingModel.scrollTo(control.logicalPosition, ScrollType.CENTER)
      }
    }

    updateHint()
  }

  @RequiresEdt
  private fun updateHint() {
    // The previous inline hint is always disposed first, so at most one exists; in any state other
    // than ControlIsActive, none remains.
    inlineAcceptHintControl?.let { Disposer.dispose(it) }
    inlineAcceptHintControl = null
    if (state != State.ControlIsActive) return

    val activeControl = controls.peek() ?: return
    when (val hintKind = activeControl.hintKind) {
      is RenderedByControl -> {} // no-op, we assume the control renders the hint somehow
      is ShowHintAtOffset -> {
        inlineAcceptHintControl =
          InlineAcceptHintControl(editor, this, hintKind.offset)
      }
    }
  }

  /**
   * Clearing the queue makes later peeks return null, and the Disposed state makes both can-handle
   * checks report false.
   */
  override fun dispose() {
    state = State.Disposed
    controls.clear()
  }

  fun canHandleProceedAction() = state.canHandleProceed

  @RequiresEdt
  fun handleProceedAction() {
    invalidator?.onProceedActionInvoked()

    val activeControl = requireNotNull(controls.peek())
    when (state) {
      // In Started, proceed activates the pending control and moves the caret to it.
      State.Started -> activateCurrentControl(true)
      State.ControlIsActive -> {
        require(tabToMoveControl == null)
        // Proceed accepts a visible control; an off-screen control is only scrolled into view, so
        // a second proceed is needed to accept it.
        if (activeControl.isVisible) {
          activeControl.accept()
        } else {
          editor.scrollingModel.scrollTo(activeControl.logicalPosition, ScrollType.CENTER)
        }
      }
      else -> thisLogger().warn("Unexpected state for proceed: $state")
    }
  }

  @RequiresEdt fun canHandleCancelAction() = state.canHandleCancel

  @RequiresEdt
  fun handleCancelAction() {
    // Only the current control is rejected; the others are disposed together with the session.
    controls.peek()?.reject()
    Disposer.dispose(this)
  }

  private inner class AutoActivationCaretListener : CaretListener {
    override fun caretPositionChanged(e: CaretEvent) {
      // Auto-activation happens only while the session waits in Started; activateCurrentControl
      // also removes this listener.
      if (state != State.Started) return
      val currentControl = controls.peek() ?: return
      if (isCaretAtControl(currentControl)) {
        activateCurrentControl(false)
      }
    }
  }

  private inner class AdvancementListener : EditorSuggestionControl.Listener {

    private fun advance() {
      // Disposing the accepted head makes the next control current; showNextControl then ends the
      // session if no controls remain.
      controls.poll()?.let { Disposer.dispose(it) }
      showNextControl(true)
    }

    override fun onAccept() {
      advance()
    }

    override fun onReject() {
      // Rejecting a control ends the whole session.
      Disposer.dispose(this@NextEditPredictionControlSession)
    }
  }
}
