/*
 * Declares what BM25 search needs from a Lucene-backed indexer: its analyzer, its scoring
 * similarity, its document count and fresh readers.
 */
package com.google.aiplugin.rag.bm25

import com.google.aiplugin.rag.internal.CrawlerBasedRagIndexer
import org.apache.lucene.analysis.Analyzer
import org.apache.lucene.index.IndexReader
import org.apache.lucene.search.similarities.Similarity

/** A Lucene index of the project's files, searched with BM25 scoring. */
interface Bm25Indexer : CrawlerBasedRagIndexer {
  /** Splits both the indexed text and the queries into terms. */
  val analyzer: Analyzer
  /**
   * searchFiles sets this on every IndexSearcher it creates.
   */
  val similarity: Similarity
  val numberOfIndexedDocs: Int

  /** A new near-real-time reader of the index, which the caller closes. */
  fun openIndexReader(): IndexReader
}
