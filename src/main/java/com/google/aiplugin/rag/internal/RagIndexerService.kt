/*
 * Chooses, builds and tears down the single live indexer. start picks a factory by flag and gives
 * the indexer its own coroutine scope, and stop disposes both. Both are synchronized on the
 * service, so a swap never interleaves with another.
 */
package com.google.aiplugin.rag.internal

import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.rag.bm25.CrawlerBm25Indexer
import com.google.aiplugin.rag.embedding.EmbeddingIndexerImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Owns the live [RagIndexer]: the BM25 one, or the embedding one when [StudioBotFlags.useEmbeddingsForRag] is set.
 * It is created with the service and ends, through [Disposer], with [stop] or the application.
 */
@Service
class RagIndexerService : Disposable {
  /**
   * Volatile, so readers such as IndexRebuilder see a swap without taking the lock.
   */
  @Volatile
  var indexer: CrawlerBasedRagIndexer? = null
    private set
  private var scope: CoroutineScope? = null

  init {
    start()
  }

  /** Creates the indexer the flags choose, unless one is live. */
  @Synchronized
  fun start(): CrawlerBasedRagIndexer = indexer ?: run {
    val factory: RagIndexerFactory =
      if (StudioBotFlags.getInstance().useEmbeddingsForRag()) EmbeddingIndexerImpl else CrawlerBm25Indexer
    // SupervisorJob keeps one failing worker from cancelling its siblings.
    val newScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    factory.createIndexer(newScope).also {
      scope = newScope
      indexer = it
    }
  }

  /** Disposes the live indexer, so that a new one can be created. */
  @Synchronized
  fun stop() {
    indexer?.let { Disposer.dispose(it) }
    // Cancelling the scope after disposal stops any workers the indexer still has running.
    scope?.cancel()
    indexer = null
    scope = null
  }

  override fun dispose() = stop()

  companion object {
    fun getInstance(): RagIndexerService = service()
  }
}
