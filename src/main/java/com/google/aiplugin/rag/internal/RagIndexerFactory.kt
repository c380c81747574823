/*
 * Lets the service pick an index kind without knowing its construction.
 */
package com.google.aiplugin.rag.internal

import kotlinx.coroutines.CoroutineScope

/** Creates an indexer whose workers run in the given scope. */
interface RagIndexerFactory {
  fun createIndexer(scope: CoroutineScope): CrawlerBasedRagIndexer
}
