package com.google.tools.aiplugin.editor.predictionservices

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.google.tools.aiplugin.editor.predictionservices.session.NextEditPredictionControlSession
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.util.Disposer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val CANCEL_ON_NEXT_KEY_DELAY = 2000.toDuration(DurationUnit.MILLISECONDS)

/**
 * This class is responsible for managing the [NextEditPredictionControlSession] session lifetimes.
 *
 * It cancels a session if characters are inserted/deleted in the document close to the [AnchoredDiffChunk] ranges
 * for every [AnchoredDiffChunk] in a session.
 */
class SuggestionSessionInvalidator(
    private val document: Document,
    chunks: List<AnchoredDiffChunk>,
    private val coroutineScope: CoroutineScope
) : Disposable.Default {

    @Volatile private var session: NextEditPredictionControlSession? = null

    // Copying into a set collapses duplicate chunks.
    private val chunks: MutableSet<AnchoredDiffChunk> = chunks.toMutableSet()

    /**
     * Set once [CANCEL_ON_NEXT_KEY_DELAY] has passed after attaching to a session. While set, any
     * document change cancels the session.
     */
    private var cancelOnNextDocumentChange = false

    private var setCancelOnNextJob: Job? = null

    /**
     * This object listens to document change events.
     * If text is typed close to an [AnchoredDiffChunk] range, or any change happens while
     * [cancelOnNextDocumentChange] is set, the session will be cancelled.
     */
    private inner class DocumentListener: com.intellij.openapi.editor.event.DocumentListener {
        val ignoreChanges = AtomicBoolean(false)

        override fun documentChanged(event: DocumentEvent) {
            // If we're ignoring changes, then we should never cancel the session
            if (ignoreChanges.get()) return

            // Once the delay has passed, an edit anywhere in the document cancels the session,
            // regardless of chunk ranges.
            if (cancelOnNextDocumentChange) cancelSession()
            else cancelSessionIfRangesChanged(
                event
            )
        }

        override fun bulkUpdateStarting(document: Document) {
            // We don't handle bulk updates, so just assume the session is cancelled
            if (ignoreChanges.get()) return

            cancelSession()
        }
    }

    private val documentListener = DocumentListener()

    fun attachToSession(session: NextEditPredictionControlSession) {
        this.session = session
        session.setInvalidator(this)

        Disposer.register(session, this)

        document.addDocumentListener(documentListener, this)
        setCancelOnNextJob = coroutineScope.launch {
            delay(CANCEL_ON_NEXT_KEY_DELAY)
            cancelOnNextDocumentChange = true
        }
    }

    /**
     * Run the provided [lambda] and ignore any changes it may make to the document.
     * This should be used when internal document modifications are made and we don't want
     * to cancel the session.
     *
     * This method SHOULD NOT be called multiple times concurrently. A call made while another
     * caller is already ignoring changes fails with an exception.
     */
    fun runIgnoringDocumentChanges(lambda: () -> Unit) {
        // compareAndExchange returns the previous value, so true means another caller already
        // holds the flag and require throws.
        require(!documentListener.ignoreChanges.compareAndExchange(false, true)) {
            "Only one caller can be ignoring changes at a time."
        }
        try {
            lambda()
        } finally {
            // This resets in finally so that a throwing lambda does not leave the session ignoring
            // every later change.
            documentListener.ignoreChanges.set(false)
        }
    }

    /**
     * Stop tracking a specific chunk. The chunk must currently be tracked.
     */
    fun stopTrackingChunk(chunk: AnchoredDiffChunk) {
        // This throws if the chunk was never tracked or was already removed.
        require(chunks.remove(chunk))
    }

    fun onProceedActionInvoked() {
        // This only stops a pending delay. If the flag was already set, it stays set.
        setCancelOnNextJob?.cancel()
        setCancelOnNextJob = null
    }

    private fun cancelSession() {
        // Disposing the session also disposes this invalidator, which is registered as its child.
        // That removes the document listener, so cancellation runs at most once. Calling it before
        // attachToSession throws.
        val session = requireNotNull(this.session)
        Disposer.dispose(session)
        this.session = null
    }

    private fun cancelSessionIfRangesChanged(event: DocumentEvent) {
        for(chunk in chunks) {
            if(!isChunkStillValidAfterDocumentEvent(chunk, event)) {
                // One invalid chunk cancels the whole session, and iteration stops because nothing
                // is left to check.
                return cancelSession()
            }
        }
    }

    /**
     *
     * A chunk is valid if:
     *
     * 1. The range marker of the chunk is still valid
     * 2. The event offset lies outside the chunk range, widened by 2 before and 1 after.
     *
     */
    private fun isChunkStillValidAfterDocumentEvent(chunk: AnchoredDiffChunk, event: DocumentEvent): Boolean {
        // If the RangeMarker ever becomes invalid, then the chunk itself is not valid
        val rangeMarker = chunk.rangeMarker
        if(!rangeMarker.isValid)
            return false

        val range = rangeMarker.textRange
        // Both ends are inclusive. For a chunk at 10..20, edits at offsets 8 through 21 cancel the
        // session, while edits at 7 or 22 do not.
        return event.offset !in (range.startOffset - 2)..(range.endOffset + 1)
    }
}
