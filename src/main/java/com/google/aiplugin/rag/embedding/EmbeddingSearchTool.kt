/*
 * Implements code_search over the embedding index. The indexer returns the ids of the nearest
 * files, nearest first. Under a read lock these become virtual files, kept only if inside the
 * project and not excluded, then cut to the result limit.
 */
package com.google.aiplugin.rag.embedding

import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.aiplugin.rag.CodeSearchTool
import com.google.aiplugin.rag.CodeSearchToolArgs
import com.google.aiplugin.rag.RagToolsProvider
import com.google.aiplugin.rag.internal.RagIndexer
import com.google.gson.Gson
import com.intellij.openapi.application.readAction
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFileManager

@ToolDescription(
  summary = "Searches the project's code for the files nearest in meaning to a query",
  examples = ["code_search(query = \"where are users saved\")"],
)
@ToolResult(description = "Returns a JSON list of the absolute paths of the nearest files, nearest first. Files blocked by aiexclude or gitignore are left out.")
/** Searches the live [EmbeddingIndexer]. */
class EmbeddingSearchTool : CodeSearchTool() {
  override fun createHandler(context: ToolContext, args: CodeSearchToolArgs) = object : ToolHandler {
    override suspend fun handle(): Response {
      val indexer = RagIndexer.getInstance() as? EmbeddingIndexer ?: return Response(error = "The code search index is not available")
      // Filtering happens after the search, so fewer than MAX_RESULTS paths may remain.
      val ids = indexer.search(args.query)
      val exclusions = AiExcludeService.getInstance(context.project)
      // Looking up virtual files by id needs the read lock.
      val paths = readAction {
        // Ids with no file are dropped, and strict isAncestor leaves out the base directory
        // itself.
        ids.mapNotNull { VirtualFileManager.getInstance().findFileById(it) }
          .filter { file -> context.project.basePath?.let { FileUtil.isAncestor(it, file.path, true) } == true && !exclusions.isFileExcluded(file) }
          .map { it.path }
          .take(RagToolsProvider.MAX_RESULTS)
      }
      return Response(Gson().toJson(paths), executionStatus = Response.ToolExecutionStatus.OK)
    }
  }
}
