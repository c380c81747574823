/*
 * Lists the states of a run: a start event (Forced or Initiated), then LlmRequest and LlmResponse,
 * then one outcome of Success, Outdated or Fail. Flushed stands apart, sent when the history is
 * cleared. Titles are fixed or built from the payload when the event is created.
 */
package com.google.tools.aiplugin.editor.prediction

import com.intellij.openapi.editor.Document

/** The steps of a prediction run, as the status-bar widget shows them; [title] goes in its tooltip. */
sealed class PredictionEvent(val title: String) {
  /** A run started at once, on request. */
  data object Forced : PredictionEvent("prediction requested")

  /** A run started after the typing pause. */
  data object Initiated : PredictionEvent("predicting")

  /** The request went to the model server. */
  data object LlmRequest : PredictionEvent("waiting for the model")

  /** The model server answered. */
  data object LlmResponse : PredictionEvent("model answered")

  /** The history was cleared and runs stopped. */
  data object Flushed : PredictionEvent("history cleared")

  /** The answer was dropped because the document changed meanwhile. */
  data object Outdated : PredictionEvent("outdated, the document changed")

  /** [editScript] was predicted for [document] at its [modificationStamp]. */
  class Success(val editScript: EditScript, val document: Document, val modificationStamp: Long) :
    PredictionEvent("${editScript.deltas.size} edits predicted")

  /**
   * Falls back to the throwable's toString when it has no message.
   */
  class Fail(val error: Throwable) : PredictionEvent("failed: ${error.message ?: error}")
}
