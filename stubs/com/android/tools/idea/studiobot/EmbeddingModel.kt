// Stand-in for the Android IDE's embedding model API: requests for documents and queries, and their vectors.
package com.android.tools.idea.studiobot

interface EmbeddingModel {
  /** The longest text, in characters, that the model reads of one request. */
  val maxLengthToRead: Int
  val recommendedBatchSize: Int

  /** One embedding per request, in order. */
  suspend fun batchEmbedContents(requests: List<EmbeddingRequest>): List<ContentEmbedding>

  suspend fun embedContent(request: EmbeddingRequest): ContentEmbedding
}

sealed class EmbeddingRequest(val text: String) {
  class ForDocument(val path: String, text: String) : EmbeddingRequest(text)

  class ForCodeRetrievalQuery(query: String) : EmbeddingRequest(query)
}

class ContentEmbedding(val values: FloatArray)
