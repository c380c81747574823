/*
 * Implements code_search over the BM25 index, and the file search that both BM25 tools share.
 * searchFiles ORs the query's terms over one field, reads twenty times the result limit of hits,
 * and keeps the best hit of each file that still exists, lies under the project's base path and is
 * not excluded. The search tool then cuts each kept chunk so that it starts at its first line
 * sharing a term with the query.
 */
package com.google.aiplugin.rag.bm25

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
import com.google.aiplugin.rag.lucene.FILE_ID_FIELD
import com.google.gson.Gson
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import org.apache.lucene.document.Document
import org.apache.lucene.index.Term
import org.apache.lucene.search.BooleanClause
import org.apache.lucene.search.BooleanQuery
import org.apache.lucene.search.IndexSearcher
import org.apache.lucene.search.TermQuery

@ToolDescription(
  summary = "Searches the project's code for the files that best match a query",
  examples = ["code_search(query = \"user repository save\")"],
)
@ToolResult(
  description = "Returns a JSON list of the best matching files, best first, each with its `path` and a short " +
    "`matchingText` from it. Files blocked by aiexclude or gitignore are left out."
)
/** Searches the live [Bm25Indexer]'s chunks of text with BM25 scoring. */
class Bm25SearchTool : CodeSearchTool() {
  override fun createHandler(context: ToolContext, args: CodeSearchToolArgs) = object : ToolHandler {
    override suspend fun handle(): Response {
      val indexer = RagIndexer.getInstance() as? Bm25Indexer ?: return Response(error = "The code search index is not available")
      // The same CodeAnalyzer terms are used here as for the query, so a line counts as matching
      // when any of its terms is a query term.
      val terms = CodeAnalyzer.terms(args.query).toSet()
      val results = indexer.searchFiles(context.project, CONTENT_FIELD, args.query).map { (path, doc) ->
        val snippet = doc.get(SNIPPET_FIELD).orEmpty()
        // For the query save user, the line fun saveUser() gives save, user and saveuser and so
        // matches. When no line matches, the empty string is found at index 0 and the whole
        // snippet is kept.
        val line = snippet.lines().firstOrNull { line -> CodeAnalyzer.terms(line).any { it in terms } } ?: ""
        // The text runs from the first occurrence of that line to the chunk's end, trimmed and cut
        // to the maximum length.
        mapOf("path" to path, "matchingText" to snippet.substring(snippet.indexOf(line)).trim().take(RagToolsProvider.MAX_MATCHING_TEXT_LENGTH))
      }
      return Response(Gson().toJson(results), executionStatus = Response.ToolExecutionStatus.OK)
    }
  }
}

/**
 * The files of the best documents for [text] in [field], best first, with the best document of each, at most
 * [RagToolsProvider.MAX_RESULTS]; files that are gone or excluded are left out.
 */
internal fun Bm25Indexer.searchFiles(project: Project, field: String, text: String): List<Pair<String, Document>> {
  val query = BooleanQuery.Builder().apply {
    // SHOULD clauses mean any one term is enough and documents matching more terms score higher. A
    // query with no terms has no clauses and matches nothing.
    CodeAnalyzer.terms(text).distinct().forEach { add(TermQuery(Term(field, it)), BooleanClause.Occur.SHOULD) }
  }.build()
  val exclusions = AiExcludeService.getInstance(project)
  // The reader is closed when this block returns.
  openIndexReader().use { reader ->
    val searcher = IndexSearcher(reader).also { it.similarity = similarity }
    // A LinkedHashMap keeps the files in the order of their best hit.
    val best = LinkedHashMap<String, Pair<String, Document>>()
    // Many hits can be chunks of the same file or be filtered out, so far more hits are read than
    // results are returned.
    for (hit in searcher.search(query, RagToolsProvider.MAX_RESULTS * 20).scoreDocs) {
      val doc = searcher.storedFields().document(hit.doc)
      val path = doc.get(PATH_FIELD)
      val file = LocalFileSystem.getInstance().findFileByPath(path) ?: continue
      // The slash after the base path keeps out sibling folders whose names start with the project
      // folder's name.
      if (project.basePath?.let { path.startsWith("$it/") } != true || exclusions.isFileExcluded(file)) continue
      // Hits arrive best first, so putIfAbsent keeps each file's best document; documents without
      // an id are keyed by path.
      best.putIfAbsent(doc.get(FILE_ID_FIELD) ?: path, path to doc)
    }
    return best.values.take(RagToolsProvider.MAX_RESULTS)
  }
}
