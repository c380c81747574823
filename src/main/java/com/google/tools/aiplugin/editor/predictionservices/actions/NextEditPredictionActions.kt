/*
 * Binds two editor actions to the suggestion session of the event's editor. The session is looked
 * up fresh from each event. update enables the action only when that session can take it, and
 * actionPerformed passes the session to the handler. The two subclasses only choose which pair of
 * session methods to call.
 */
package com.google.tools.aiplugin.editor.predictionservices.actions

import com.google.tools.aiplugin.editor.predictionservices.PredictionService
import com.google.tools.aiplugin.editor.predictionservices.session.NextEditPredictionControlSession
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.components.service

/**
 * An action on the suggestion session of the event's editor. It is disabled while no session can take it, so that
 * its key does what it does otherwise.
 */
abstract class SessionAction(
  private val canHandle: (NextEditPredictionControlSession) -> Boolean,
  private val handle: (NextEditPredictionControlSession) -> Unit,
) : AnAction() {
  /**
   * Null when the event has no editor, the editor has no project, or the prediction service has no
   * session for it. In that case update disables the action and actionPerformed does nothing.
   */
  private val AnActionEvent.session: NextEditPredictionControlSession?
    get() = getData(CommonDataKeys.EDITOR)?.let { editor -> editor.project?.service<PredictionService>()?.sessionOf(editor) }

  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    // Comparing with true turns a missing session (null) into disabled.
    e.presentation.isEnabled = e.session?.let(canHandle) == true
  }

  override fun actionPerformed(e: AnActionEvent) {
    e.session?.let(handle)
  }
}

/** Moves to the next suggestion, or accepts the shown one (Tab). */
class NextEditPredictionProceedAction : SessionAction({ it.canHandleProceedAction() }, { it.handleProceedAction() })

/** Ends the suggestion session (Escape). */
class NextEditPredictionCancelAction : SessionAction({ it.canHandleCancelAction() }, { it.handleCancelAction() })
