/*
 * Answers find_files from the BM25 index: the pattern is split into terms and matched against the
 * indexed file names, and the matching paths come back best first. When the live indexer is not a
 * BM25 one, the inherited FindFilesTool handler does the work.
 */
package com.google.aiplugin.rag.bm25

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.aiplugin.agents.tools.search.FindFilesTool
import com.google.aiplugin.agents.tools.search.FindFilesToolArgs
import com.google.aiplugin.rag.internal.RagIndexer
import com.google.gson.Gson

@ToolDescription(
  summary = "Finds the project's files whose name matches a pattern",
  examples = ["find_files(pattern = \"UserRepository\")", "find_files(pattern = \"*Test.kt\")"],
)
@ToolResult(description = "Returns a JSON list of the absolute paths of the best matching files, best first, without files blocked by aiexclude or gitignore.")
/**
 * Finds files through the file documents of the live [Bm25Indexer]: the words of the pattern against file names; as
 * [FindFilesTool] does when no BM25 indexer is live.
 */
class Bm25FindFilesTool : FindFilesTool() {
  override fun createHandler(context: ToolContext, args: FindFilesToolArgs): ToolHandler = object : ToolHandler {
    override suspend fun handle(): Response? {
      // Without a live BM25 indexer (the embedding index is in use), the project's folders are walked.
      val indexer = RagIndexer.getInstance() as? Bm25Indexer ?: return super@Bm25FindFilesTool.createHandler(context, args).handle()
      // Glob characters are not word characters, so the pattern *Test.kt becomes the terms test
      // and kt. Only the path of each pair is kept.
      val paths = indexer.searchFiles(context.project, FILE_NAME_FIELD, args.pattern).map { it.first }
      return Response(Gson().toJson(paths), executionStatus = Response.ToolExecutionStatus.OK)
    }
  }
}
