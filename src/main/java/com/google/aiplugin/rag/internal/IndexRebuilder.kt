/*
 * Restarts indexing from scratch for one indexer. It clears the crawler's stamps for that indexer,
 * then crawls every open project on a pooled thread.
 */
package com.google.aiplugin.rag.internal

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.ProjectManager

/** Has a crawler feed every file again to an indexer whose index was dropped. */
@Service
class IndexRebuilder {
  private val logger = Logger.getInstance(IndexRebuilder::class.java)

  /**
   * Forgets what [crawlerName] fed to [indexer] and, on a pooled thread, crawls the open projects again once
   * [indexer] is the live one. It creates no indexer: one still being built is fed by the next crawl.
   */
  fun startRebuild(crawlerName: String, indexer: CrawlerBasedRagIndexer) {
    logger.info("Rebuilding the index of $crawlerName for ${indexer::class.java.simpleName}")
    RagCrawler.getInstance().forget(indexer)
    ApplicationManager.getApplication().executeOnPooledThread {
      // Identity check: if the service swapped in another indexer meanwhile, this one is stale and
      // nothing is crawled.
      if (RagIndexerService.getInstance().indexer === indexer) {
        ProjectManager.getInstance().openProjects.forEach { RagCrawler.getInstance().crawl(it, indexer) }
      }
    }
  }

  companion object {
    fun getInstance(): IndexRebuilder = service()
  }
}
