package com.google.aiplugin.rag.embedding

import com.google.aiplugin.rag.internal.CrawlerBasedRagIndexer

/** An index of the project's files by the embedding vectors of their texts. */
interface EmbeddingIndexer : CrawlerBasedRagIndexer {
  /** The ids of the files nearest to [query], nearest first. */
  suspend fun search(query: String): List<Int>
}
