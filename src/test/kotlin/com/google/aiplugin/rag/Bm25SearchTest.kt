/*
 * Checks BM25 code search end to end. It indexes the scratch project through the rag command,
 * queries the code_search tool, and reads the index state from the status report in the host
 * output. Each test restarts the indexer in a fresh system folder, so no index carries over from
 * an earlier test.
 */
package com.google.aiplugin.rag

import com.google.aiplugin.rag.internal.RagIndexerService
import com.google.aiplugin.rag.internal.RagIndexer
import com.intellij.idea.Host
import com.intellij.idea.ragCommand
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class Bm25SearchTest {
  private val project = scratchProject()

  /**
   * code_search answers with a JSON array as a string. The double !! make the test fail when the
   * call or its status is missing.
   */
  private fun search(host: Host, query: String) = host.call("code_search", """{"query": "$query"}""")!!.status!!

  @Test
  fun `index then search finds the best files with their text, without excluded ones, and follows edits and deletes`() {
    restartIndexer()
    val host = project.host()
    host.ragCommand("index", "")
    val users = search(host, "user repository save")
    // The best file comes first, and its entry carries the matching text starting at the class
    // declaration.
    assertTrue(users.startsWith("""[{"path":"${project.path("src/data/UserRepository.kt")}","matchingText":"class UserRepository("""), users)
    // secret/ is listed in .aiexclude and build/ in .gitignore, so neither may appear in the
    // answers.
    assertFalse("secret" in users || "build" in users, users)
    assertFalse("LoginScreen" in users, users)

    // After this edit LoginScreen holds the query words and UserRepository is gone. Reindexing
    // runs in the background, hence the polling.
    File(project.path("src/ui/LoginScreen.kt")).appendText("fun saveUserRepository() = Unit\n")
    File(project.path("src/data/UserRepository.kt")).delete()
    host.ragCommand("index", "")
    eventually {
      val again = search(host, "user repository save")
      "LoginScreen" in again && "UserRepository.kt" !in again
    }
    // The deleted file's chunk and file documents are gone from the index, not only from the answers.
    eventually {
      // Output is cleared on each try, so only the latest status report is matched.
      project.output.setLength(0)
      // With two documents for each of 8 files the index held 16. Removing UserRepository's two
      // leaves 14, and the "<" after the number keeps a count such as 140 from matching.
      host.ragCommand("status", "")
      "Total # of docs: 14<" in project.output
    }
  }

  @Test
  fun `status shows the document count and the indexing time histogram`() {
    restartIndexer()
    val host = project.host()
    host.ragCommand("index", "")
    host.ragCommand("status", "")
    // A parent and a chunk for each of the 8 files; build/ is skipped.
    assertContains(project.output, "<p>Total # of docs: 16</p>")
    assertContains(project.output, "Indexing time histogram")
    // The histogram records one indexing time per indexed file, 8 in all.
    assertContains(project.output, "Total count    =            8]")
  }

  @Test
  fun `a restart over a stale write lock keeps the index, and a rebuild feeds every file again`() {
    restartIndexer()
    val host = project.host()
    host.ragCommand("index", "")
    RagIndexerService.getInstance().stop()
    // A leftover write lock in the index folder under the system path. Start must still open the
    // existing index, so the search works without reindexing.
    File(System.getProperty("idea.system.path"), "caches/gemini/bm25/write.lock").writeText("")
    RagIndexerService.getInstance().start()
    assertContains(search(host, "welcome password"), "LoginScreen.kt")

    // A rebuild feeds the files again asynchronously, so the search is polled until it answers.
    RagIndexer.getInstance()!!.requestIndexRebuild()
    eventually { "LoginScreen.kt" in search(host, "welcome password") }
  }
}
