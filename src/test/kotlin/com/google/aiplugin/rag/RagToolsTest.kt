/*
 * Checks which search tools a host offers under each set of flags, the knowledge base search, and
 * find_files in its folder walk and index modes. After every test the flags are cleared and the
 * indexer restarted, so the next test starts from the defaults.
 */
package com.google.aiplugin.rag

import com.google.aiplugin.agents.tools.search.FindFilesTool
import com.google.aiplugin.rag.embedding.EmbeddingSearchTool
import com.google.gson.Gson
import com.intellij.idea.Host
import com.intellij.idea.ModelServer
import com.intellij.idea.ragCommand
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class RagToolsTest {
  private val project = scratchProject()

  /**
   * Only the three search tool names are kept, mapped to class names, so each assertion fixes both
   * which tools appear and their order.
   */
  private fun ragTools(host: Host) = host.tools().filter { it.name in setOf("code_search", "find_files", "knowledge_base_search") }
    .map { it::class.simpleName }

  @AfterTest
  fun clearFlags() = restartIndexer("studiobot.find.files.bm25" to null, "studiobot.rag.embeddings" to null, "studiobot.kb.dir" to null)

  @Test
  fun `the flags choose the search and find-files tools, and the knowledge base tools need their flag and a folder`() {
    restartIndexer()
    // With no flags set: BM25 code search, the BM25 find-files tool, and no knowledge base tool.
    assertEquals(listOf("Bm25SearchTool", "Bm25FindFilesTool"), ragTools(project.host()))

    val kb = Files.createTempDirectory("kb").also { Files.writeString(it.resolve("guide.md"), "Use Room for local databases.") }
    // The folder is set before the restart below, which then picks it up.
    System.setProperty("studiobot.kb.dir", kb.toString())
    restartIndexer("studiobot.find.files.bm25" to "false", "studiobot.rag.embeddings" to "true", "studiobot.embedding.url" to ModelServer.start())
    // Embeddings swap in EmbeddingSearchTool for code search, turning BM25 find files off gives
    // FindFilesTool, and SearchTool is the knowledge base tool the folder adds.
    assertEquals(listOf(EmbeddingSearchTool::class.simpleName, "SearchTool", FindFilesTool::class.simpleName), ragTools(project.host()))
    val host = project.host()
    // The query "room" finds "Room", so case does not matter. The answer gives the file path and
    // its full text.
    assertEquals("""[{"path":"$kb/guide.md","text":"Use Room for local databases."}]""", host.call("knowledge_base_search", """{"query": "room"}""")!!.status)

    // Setting studiobot.kb to false drops the knowledge base tool even with a folder set. It is
    // cleared in finally because clearFlags does not reset it.
    System.setProperty("studiobot.kb", "false")
    try {
      assertEquals(listOf(EmbeddingSearchTool::class.simpleName, FindFilesTool::class.simpleName), ragTools(project.host()))
    } finally {
      System.clearProperty("studiobot.kb")
    }
  }

  @Test
  fun `find files by name or glob, through the file walk or the index, without excluded files`() {
    val screens = """["${project.path("src/ui/LoginScreen.kt")}","${project.path("src/ui/SettingsScreen.kt")}"]"""
    // With the embedding index in use, the BM25 find-files tool walks the folders.
    restartIndexer("studiobot.rag.embeddings" to "true", "studiobot.embedding.url" to ModelServer.start())
    val walking = project.host()
    // "screen" matches both screen files by name whatever the case. The ** glob matches across
    // folders. Keys lies in the excluded secret/, so nothing is found.
    assertEquals(screens, walking.call("find_files", """{"pattern": "screen"}""")!!.status)
    assertEquals("""["${project.path("src/ui/ImageLoader.java")}"]""", walking.call("find_files", """{"pattern": "src/**/*.java"}""")!!.status)
    assertEquals("[]", walking.call("find_files", """{"pattern": "Keys"}""")!!.status)

    restartIndexer("studiobot.rag.embeddings" to null)
    val indexed = project.host().also { it.ragCommand("index", "") }
    // The index answers in no fixed order, so the list is parsed, sorted and encoded again before
    // comparing it with the walk's sorted result.
    assertEquals(screens, Gson().fromJson(indexed.call("find_files", """{"pattern": "Screen"}""")!!.status, List::class.java).sortedBy { "$it" }.let(Gson()::toJson))
    assertEquals("[]", indexed.call("find_files", """{"pattern": "Keys"}""")!!.status)
  }
}
