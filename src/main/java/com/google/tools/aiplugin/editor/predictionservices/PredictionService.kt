/*
 * Connects editors to the predictor and predictions back to editors. Selected editors forward user
 * edits as history commands. Success events, collected on the EDT, become a control session in the
 * selected editor, replacing the earlier one. Accepting a control writes its chunks unseen by
 * listeners and flushes the history, and one coroutine scope plus Disposer tie everything to the
 * service.
 */
package com.google.tools.aiplugin.editor.predictionservices

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.EditorSuggestionControl
import com.google.tools.aiplugin.editor.prediction.DocumentChange
import com.google.tools.aiplugin.editor.prediction.NextEditPredictor
import com.google.tools.aiplugin.editor.prediction.PredictionCommand
import com.google.tools.aiplugin.editor.prediction.PredictionEvent
import com.google.tools.aiplugin.editor.predictionservices.configuration.NextEditPredictionSettings
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator
import com.google.tools.aiplugin.editor.predictionservices.session.NextEditPredictionControlSession
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.concurrency.annotations.RequiresEdt
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Next-edit predictions for the editors of a project: the edits made in them feed the [predictor], and each
 * successful prediction for the selected editor becomes a suggestion session there, one per editor.
 */
@Service(Service.Level.PROJECT)
class PredictionService(private val project: Project) : Disposable {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  /**
   * Parallelism 1 keeps the predictor's command loop, debounce job and run jobs from running
   * concurrently, so its unsynchronized history and job fields are touched by one at a time.
   */
  val predictor = NextEditPredictor(CoroutineScope(scope.coroutineContext + Dispatchers.Default.limitedParallelism(1)))
  private val sessions = ConcurrentHashMap<Editor, NextEditPredictionControlSession>()
  /**
   * Weak keys let closed editors be collected; the set only keeps an editor from getting a second
   * listener.
   */
  private val attached = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<Editor, Boolean>()))

  /** Set while accepted suggestions are written, which are not the user's edits. */
  @Volatile private var writingSuggestion = false

  init {
    // Runs on the EDT because startSession reads the selected editor and builds controls; other
    // events are ignored.
    scope.launch(Dispatchers.EDT) {
      predictor.events.collect { if (it is PredictionEvent.Success) startSession(it) }
    }
  }

  /** Feeds the user's edits in [editor] to the predictor while predictions are on. */
  fun attach(editor: Editor) {
    if (!attached.add(editor)) return
    editor.document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        // Edits from accepting a suggestion, or made while predictions are off, never reach the
        // history.
        if (writingSuggestion || !isEnabled()) return
        val change = DocumentChange(event.document, event.offset, event.oldFragment.toString(), event.newFragment.toString())
        predictor.send(PredictionCommand.UpdateHistory(change))
      }
    }, this)
  }

  /** Asks for a prediction now. */
  fun predictNow() = predictor.send(PredictionCommand.Predict)

  fun sessionOf(editor: Editor): NextEditPredictionControlSession? = sessions[editor]

  private fun isEnabled() = StudioBotFlags.getInstance().isNextPredictionEnabled && NextEditPredictionSettings.getInstance().isEnabled

  @RequiresEdt
  private fun startSession(success: PredictionEvent.Success) {
    // Shown only in the selected editor, and only if its document is the one predicted for and
    // unchanged since.
    val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return
    if (editor.document !== success.document || success.document.modificationStamp != success.modificationStamp) return
    val controls = ControlCreator.getInstance(project)
      .createControlsFromEditScript(success.editScript, editor, NextEditPredictionSettings.getInstance().aggregationPolicy)
    if (controls.isEmpty()) return
    // One session per editor: the old one is disposed before the new one is registered.
    sessions.remove(editor)?.let { Disposer.dispose(it) }

    val session = NextEditPredictionControlSession(editor, controls.map { it.control })
    val invalidator = SuggestionSessionInvalidator(editor.document, controls.flatMap { it.chunks }, scope)
    invalidator.attachToSession(session)
    // Added before start(), so the text is written before the session moves on to the next control.
    controls.forEach { (control, chunks) ->
      control.addListener(object : EditorSuggestionControl.Listener {
        override fun onAccept() = write(editor, invalidator, chunks)
      }, session)
    }
    Disposer.register(this, session)
    // Two-argument remove deletes the entry only if it still maps to this session, so a disposed
    // old session never evicts its replacement.
    Disposer.register(session) { sessions.remove(editor, session) }
    sessions[editor] = session
    session.start()
  }

  /** Writes the [chunks]' new text, which must not end the session, and clears the history it no longer matches. */
  private fun write(editor: Editor, invalidator: SuggestionSessionInvalidator, chunks: List<AnchoredDiffChunk>) {
    // The flag hides this write from the document listeners, and finally clears it even when the
    // write throws.
    writingSuggestion = true
    try {
      invalidator.runIgnoringDocumentChanges {
        runWriteAction {
          chunks.forEach { editor.document.replaceString(it.rangeMarker.startOffset, it.rangeMarker.endOffset, it.newContent) }
        }
      }
    } finally {
      writingSuggestion = false
    }
    chunks.forEach(invalidator::stopTrackingChunk)
    // The flush also cancels any pending or running prediction made for the text before this
    // write.
    predictor.send(PredictionCommand.Flush)
  }

  /**
   * Also stops the predictor's loop and jobs, because the predictor's scope shares this scope's
   * job.
   */
  override fun dispose() = scope.cancel()
}

/** Feeds each editor that gets selected to the project's [PredictionService]. */
internal class PredictionEditorListener(private val project: Project) : FileEditorManagerListener {
  override fun selectionChanged(event: FileEditorManagerEvent) {
    // Attaching on every selection change adds no second listener, since attach ignores editors
    // already seen.
    FileEditorManager.getInstance(project).selectedTextEditor?.let { project.service<PredictionService>().attach(it) }
  }
}
