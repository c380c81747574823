/*
 * Builds an in-memory Lucene index of paragraph passages from documentation files and offers a
 * tool that searches it. The folder is read and indexed once, in the constructor. Queries are
 * split with CodeAnalyzer.terms and ORed over the text field, and the five best passages are
 * returned. getInstance checks the flag and the system property on every call and builds a new
 * index only when the folder changes.
 */
package com.google.aiplugin.rag.doc

import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.aiplugin.rag.RagToolsProvider
import com.google.aiplugin.rag.bm25.CodeAnalyzer
import com.google.gson.Gson
import java.io.File
import kotlinx.serialization.Serializable
import org.apache.lucene.document.Document
import org.apache.lucene.document.Field
import org.apache.lucene.document.StoredField
import org.apache.lucene.document.TextField
import org.apache.lucene.index.DirectoryReader
import org.apache.lucene.index.IndexWriter
import org.apache.lucene.index.IndexWriterConfig
import org.apache.lucene.index.Term
import org.apache.lucene.search.BooleanClause
import org.apache.lucene.search.BooleanQuery
import org.apache.lucene.search.IndexSearcher
import org.apache.lucene.search.TermQuery
import org.apache.lucene.store.ByteBuffersDirectory

/**
 * The knowledge base: the documentation files (`.md`, `.txt`, `.html`) of the folder set in `studiobot.kb.dir`,
 * indexed in memory, and the tool that searches them.
 */
class KbIndexerService private constructor(private val folder: File) {
  /**
   * The analyzer splits passages at indexing the same way CodeAnalyzer.terms splits queries.
   */
  private val analyzer = CodeAnalyzer()
  /**
   * Indexing runs on the thread calling getInstance, while the companion's lock is held. A blank
   * line splits passages, so "a\n\nb" gives two.
   */
  private val directory = ByteBuffersDirectory().also { dir ->
    IndexWriter(dir, IndexWriterConfig(analyzer)).use { writer ->
      folder.walkTopDown().filter { it.isFile && it.extension in setOf("md", "txt", "html") }.forEach { doc ->
        doc.readText().split(Regex("\n\\s*\n")).filter { it.isNotBlank() }.forEach { paragraph ->
          writer.addDocument(Document().apply {
            // The path is stored for display only, not searchable.
            add(StoredField("path", doc.path))
            // The trimmed passage is both searched and stored.
            add(TextField("text", paragraph.trim(), Field.Store.YES))
          })
        }
      }
    }
  }

  val kbTools: List<Tool<*>> = listOf(SearchTool())

  @Serializable
  data class Args(@ToolArgument("What to look up in the documentation.") val query: String)

  @ToolDescription(summary = "Searches the knowledge base of documentation for the passages that best match a query")
  @ToolResult(description = "Returns a JSON list of the best passages, best first, each with the `path` of its document and its `text`.")
  inner class SearchTool : Tool<Args> {
    override val name = "knowledge_base_search"
    override val icon = BasicToolIcon.SEARCH

    override fun createHandler(context: ToolContext, args: Args) = object : ToolHandler {
      // Each call opens a new reader on the in-memory directory and closes it afterwards.
      override suspend fun handle(): Response = DirectoryReader.open(directory).use { reader ->
        val query = BooleanQuery.Builder().apply {
          CodeAnalyzer.terms(args.query).distinct().forEach { add(TermQuery(Term("text", it)), BooleanClause.Occur.SHOULD) }
        }.build()
        val searcher = IndexSearcher(reader)
        // The five best passages, each cut to five times the matching-text length.
        val passages = searcher.search(query, 5).scoreDocs.map { hit ->
          searcher.storedFields().document(hit.doc).let { mapOf("path" to it.get("path"), "text" to it.get("text").take(RagToolsProvider.MAX_MATCHING_TEXT_LENGTH * 5)) }
        }
        Response(Gson().toJson(passages), executionStatus = Response.ToolExecutionStatus.OK)
      }
    }
  }

  companion object {
    /**
     * The cached index, reused while the folder stays the same.
     */
    private var instance: KbIndexerService? = null

    /** The knowledge base, or null when its flag is off or no knowledge base folder is set. */
    @Synchronized
    fun getInstance(): KbIndexerService? {
      // With the flag off, null is returned but the cached index is kept.
      if (!StudioBotFlags.getInstance().isKbEnabled) return null
      val folder = System.getProperty("studiobot.kb.dir")?.let { File(it) }?.takeIf { it.isDirectory } ?: return null
      // File equality compares path strings, so the same folder named by another path builds a new
      // index.
      return instance?.takeIf { it.folder == folder } ?: KbIndexerService(folder).also { instance = it }
    }
  }
}
