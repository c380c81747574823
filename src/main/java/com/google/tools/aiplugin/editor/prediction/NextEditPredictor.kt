/*
 * Commands are queued in an unlimited channel and handled one at a time, in order, by one
 * coroutine in the given scope. History updates keep only the newest edits and re-arm the debounce
 * job. A run snapshots the document text, stamp and history, posts them as JSON on the IO
 * dispatcher, and publishes the outcome, or Outdated when the document's stamp moved meanwhile.
 */
package com.google.tools.aiplugin.editor.prediction

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * Predicts the next edits from the user's recent edits, asking the model server at [Config.baseUrl].
 *
 * It takes [PredictionCommand]s in order: each history update restarts the typing pause after which a run starts
 * ([PredictionEvent.Initiated]); [PredictionCommand.Predict] starts one at once ([PredictionEvent.Forced]). Each step
 * of a run is told in [events].
 */
class NextEditPredictor internal constructor(private val scope: CoroutineScope) {
  /**
   * replay = 1 hands a late collector the latest step. The extra buffer lets tryEmit succeed
   * without suspending while up to 64 events wait for slow collectors; beyond that, tryEmit
   * returns false.
   */
  private val mutableEvents = MutableSharedFlow<PredictionEvent>(replay = 1, extraBufferCapacity = 64)
  val events: SharedFlow<PredictionEvent> = mutableEvents

  /**
   * Unlimited, so trySend never fails for lack of room.
   */
  private val commands = Channel<PredictionCommand>(Channel.UNLIMITED)
  private val history = ArrayDeque<DocumentChange>()
  private var config = Config.fromSettings()
  private var pause: Job? = null
  private var run: Job? = null
  private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()
  private val json = Json { ignoreUnknownKeys = true }

  init {
    scope.launch { for (command in commands) handle(command) }
  }

  internal fun send(command: PredictionCommand) {
    commands.trySend(command)
  }

  private fun handle(command: PredictionCommand) {
    when (command) {
      is PredictionCommand.UpdateHistory -> {
        history.addLast(command.change)
        // Keeps at most 50 edits; since one is added at a time, one removal restores the limit.
        if (history.size > MAX_HISTORY) history.removeFirst()
        // Each edit cancels the pending pause, so with a 500 ms pause and edits 200 ms apart, a
        // run starts only 500 ms after the last edit.
        pause?.cancel()
        pause = scope.launch {
          delay(config.debounceMillis)
          start(PredictionEvent.Initiated)
        }
      }
      is PredictionCommand.UpdateConfig -> config = command.config
      PredictionCommand.Predict -> {
        pause?.cancel()
        start(PredictionEvent.Forced)
      }
      PredictionCommand.Flush -> {
        pause?.cancel()
        run?.cancel()
        history.clear()
        mutableEvents.tryEmit(PredictionEvent.Flushed)
      }
    }
  }

  private fun start(event: PredictionEvent) {
    // A new run supersedes any run still waiting for the server.
    run?.cancel()
    // The newest edit's document is the one predicted for; with an empty history, as after Flush,
    // the run fails at once.
    val document = history.lastOrNull()?.document
    if (document == null) {
      mutableEvents.tryEmit(PredictionEvent.Fail(IllegalStateException("no edits to predict from")))
      return
    }
    val request = Request(document.text, history.map { Edit(it.offset, it.oldText, it.newText) })
    // Taken together with the text snapshot, so the answer is checked against exactly the state
    // that was sent.
    val stamp = document.modificationStamp
    mutableEvents.tryEmit(event)
    run = scope.launch {
      val result = try {
        mutableEvents.emit(PredictionEvent.LlmRequest)
        val answer = withContext(Dispatchers.IO) { post(json.encodeToString(Request.serializer(), request)) }
        mutableEvents.emit(PredictionEvent.LlmResponse)
        if (document.modificationStamp != stamp) PredictionEvent.Outdated
        else PredictionEvent.Success(EditScript(json.decodeFromString(Answer.serializer(), answer).deltas, request.text), document, stamp)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        PredictionEvent.Fail(e)
      }
      mutableEvents.emit(result)
    }
  }

  private fun post(body: String): String {
    val request = HttpRequest.newBuilder(URI("${config.baseUrl}/v1/nextEdit:predict"))
      .timeout(Duration.ofSeconds(30))
      .header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(body))
      .build()
    val response = client.send(request, HttpResponse.BodyHandlers.ofString())
    // Any non-200 status becomes an IOException carrying the body, which the run reports as Fail.
    if (response.statusCode() != 200) throw IOException("model server answered ${response.statusCode()}: ${response.body()}")
    return response.body()
  }

  /** The model's input: the document now and the edits that led to it, oldest first. */
  @Serializable
  private class Request(val text: String, val history: List<Edit>)

  @Serializable
  private class Edit(val offset: Int, val oldText: String, val newText: String)

  @Serializable
  private class Answer(val deltas: List<Delta>)

  private companion object {
    const val MAX_HISTORY = 50
  }
}
