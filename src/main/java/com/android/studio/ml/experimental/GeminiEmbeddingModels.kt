/*
 * Lists the service's embedding models, each with the text length and batch size its callers use.
 */
package com.android.studio.ml.experimental

/** The embedding models of the model service, with how much of a text they read and how many texts one call takes. */
enum class GeminiEmbeddingModels(val modelName: String, val maxLengthToRead: Int, val recommendedBatchSize: Int) {
  DEFAULT("text-embedding-004", 8000, 100),
}
