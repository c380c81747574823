// Stand-in for the model service's embedding endpoint (`…:batchEmbedContents`): each text's vector from the in-process
// all-MiniLM-L6-v2 model, or, where that model does not load, hashed token counts of a fixed dimension.
package com.intellij.idea

import com.google.gson.Gson
import com.google.gson.JsonObject
import dev.langchain4j.model.embedding.onnx.allminilml6v2q.AllMiniLmL6V2QuantizedEmbeddingModel

object Embeddings {
  private const val HASHED_DIMENSION = 256

  private val model by lazy {
    try {
      AllMiniLmL6V2QuantizedEmbeddingModel()
    } catch (e: Throwable) {
      System.err.println("[WARN] embeddings: the in-process model did not load ($e); using hashed token vectors")
      null
    }
  }

  /** Answers `{"requests": [{"content": {"parts": [{"text": …}]}}, …]}` with `{"embeddings": [{"values": […]}, …]}`. */
  fun reply(body: ByteArray): ModelServer.Reply {
    val requests = Gson().fromJson(String(body), JsonObject::class.java).getAsJsonArray("requests")
    val embeddings = requests.map { request ->
      val text = request.asJsonObject.getAsJsonObject("content").getAsJsonArray("parts").joinToString("\n") { it.asJsonObject["text"].asString }
      mapOf("values" to vector(text))
    }
    return ModelServer.Reply("application/json", Gson().toJson(mapOf("embeddings" to embeddings)).toByteArray())
  }

  private fun vector(text: String): FloatArray = model?.embed(text)?.content()?.vector() ?: FloatArray(HASHED_DIMENSION).also { v ->
    Regex("\\w+").findAll(text.lowercase()).forEach { v[Math.floorMod(it.value.hashCode(), HASHED_DIMENSION)] += 1f }
  }
}
