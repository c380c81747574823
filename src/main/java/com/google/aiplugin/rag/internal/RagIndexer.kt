/*
 * Declares what every index kind offers the plugin: a search tool, a rebuild request, a status
 * page and a format version, with disposal.
 */
package com.google.aiplugin.rag.internal

import com.google.aiplugin.agents.Tool
import com.intellij.openapi.Disposable

/** An index of the project's files that the code search tool reads. */
interface RagIndexer : Disposable {
  /** The tool that searches this index, if it offers one. */
  val searchTool: Tool<*>?

  /** Drops the index and has it built again. */
  fun requestIndexRebuild()

  /** Diagnostic HTML about the index. */
  fun getStatus(): String?

  /** The index format version; a new version means the files are indexed again. */
  fun getVersion(): Int = 1

  /**
   * Null after the service's stop until the next start.
   */
  companion object {
    /** The live indexer, or null when none was created. */
    fun getInstance(): RagIndexer? = RagIndexerService.getInstance().indexer
  }
}
