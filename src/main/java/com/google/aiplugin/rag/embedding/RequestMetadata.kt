package com.google.aiplugin.rag.embedding

import com.android.tools.idea.studiobot.EmbeddingRequest

/** An embedding request with the file it was made for. */
data class RequestMetadata(val fileId: Int, val request: EmbeddingRequest)
