package com.google.aiplugin.rag.embedding

/** One row of the vector database: a text of the file [fileId]; a null [vector] means the file has no text to embed. */
data class EmbeddingData(val fileId: Int, val vector: EmbeddingVector?, val extra: String? = null)
