/*
 * Turns embedding requests into calls to the model service's batchEmbedContents endpoint over
 * HTTP, and the answers back into vectors. embeddingModel wraps one model's name and limits; each
 * list of requests becomes one POST, and the embeddings are returned in the order the answer lists
 * them.
 */
package com.android.studio.ml.experimental

import com.android.tools.idea.studiobot.ContentEmbedding
import com.android.tools.idea.studiobot.EmbeddingModel
import com.android.tools.idea.studiobot.EmbeddingRequest
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.future.await

/** The client of the model service's embedding endpoint. */
object GeminiEmbeddingModel {
  /** The base URL of the model service: the setting `studiobot.embedding.url`, by default the public endpoint. */
  fun defaultApiUrl(): String = System.getProperty("studiobot.embedding.url") ?: "https://generativelanguage.googleapis.com"

  /**
   * Each model made here has its own HttpClient, reused for all of its calls.
   */
  fun embeddingModel(model: GeminiEmbeddingModels, apiUrl: String = defaultApiUrl()): EmbeddingModel = object : EmbeddingModel {
    private val client = HttpClient.newHttpClient()
    override val maxLengthToRead = model.maxLengthToRead
    override val recommendedBatchSize = model.recommendedBatchSize

    override suspend fun batchEmbedContents(requests: List<EmbeddingRequest>): List<ContentEmbedding> {
      // One entry per request. A document with path app/Main.kt gives
      // {"model":"models/text-embedding-004","content":{"parts":[{"text":…}]},"taskType":"RETRIEVAL_DOCUMENT","title":"app/Main.kt"};
      // a query gets CODE_RETRIEVAL_QUERY and no title.
      val body = mapOf("requests" to requests.map { request ->
        mapOf("model" to "models/${model.modelName}", "content" to mapOf("parts" to listOf(mapOf("text" to request.text)))) + when (request) {
          is EmbeddingRequest.ForDocument -> mapOf("taskType" to "RETRIEVAL_DOCUMENT", "title" to request.path)
          is EmbeddingRequest.ForCodeRetrievalQuery -> mapOf("taskType" to "CODE_RETRIEVAL_QUERY")
        }
      })
      // trimEnd drops trailing slashes, so a base URL given with or without one builds the same
      // path.
      val httpRequest = HttpRequest.newBuilder(URI("${apiUrl.trimEnd('/')}/v1beta/models/${model.modelName}:batchEmbedContents"))
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(Gson().toJson(body)))
        .build()
      // sendAsync with await suspends the coroutine, rather than blocking a thread, while the
      // service answers.
      val response = client.sendAsync(httpRequest, HttpResponse.BodyHandlers.ofString()).await()
      // Any status other than 200 throws an IllegalStateException carrying the status and body, so
      // failures reach callers as exceptions, not as empty results.
      check(response.statusCode() == 200) { "Embedding request failed with ${response.statusCode()}: ${response.body()}" }
      // Each "values" array becomes a FloatArray; an answer with no "embeddings" array fails here
      // with an exception.
      return Gson().fromJson(response.body(), JsonObject::class.java).getAsJsonArray("embeddings").map { embedding ->
        ContentEmbedding(embedding.asJsonObject.getAsJsonArray("values").map { it.asFloat }.toFloatArray())
      }
    }

    // single() throws unless the answer holds exactly one embedding.
    override suspend fun embedContent(request: EmbeddingRequest): ContentEmbedding = batchEmbedContents(listOf(request)).single()
  }
}
