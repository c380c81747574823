/*
 * Declares the feed the crawler drives: content to index, ids to unindex, and a check whether a
 * file is held.
 */
package com.google.aiplugin.rag.internal

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.FileContent

/** A [RagIndexer] that the crawler feeds: each file's content as it changes, and the ids of removed files. */
interface CrawlerBasedRagIndexer : RagIndexer {
  fun index(fileContent: FileContent)

  fun unindex(fileId: Int)

  fun isIndexed(file: VirtualFile): Boolean

  override fun getVersion(): Int = 1
}
