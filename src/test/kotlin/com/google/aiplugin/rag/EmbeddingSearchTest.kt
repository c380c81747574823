/*
 * Tests embedding search at three levels. First the whole index and search flow against the local
 * model server. Then LocalVectorDBClient directly on a temporary database file. Finally
 * DocumentBatcher under virtual time.
 */
package com.google.aiplugin.rag

import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.google.aiplugin.rag.embedding.DocumentBatcher
import com.google.aiplugin.rag.embedding.EmbeddingData
import com.google.aiplugin.rag.embedding.EmbeddingVector
import com.google.aiplugin.rag.embedding.LocalVectorDBClient
import com.google.aiplugin.rag.internal.RagIndexerService
import com.intellij.idea.ModelServer
import com.intellij.idea.ragCommand
import com.intellij.openapi.util.Disposer
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest

class EmbeddingSearchTest {
  private fun v(vararg values: Float) = EmbeddingVector(values)

  @Test
  fun `index embeds through the model server, search returns the nearest files, and the database survives a restart`() {
    // The flags switch code search to embeddings and send embedding requests to the local model
    // server. The finally clears the flag, so later tests get BM25 again.
    restartIndexer("studiobot.rag.embeddings" to "true", "studiobot.embedding.url" to ModelServer.start())
    try {
      val project = scratchProject()
      val host = project.host()
      ContextSharingSettingsProvider.setContextSharingAllowed(host.project, true)
      host.ragCommand("index", "")
      // The batcher sends its batch 30 s after the first file; secret/ is aiexcluded and build/ ignored.
      eventually(90) {
        // Each poll clears the output so it matches a fresh report. The 7 counts the files that
        // remain after build/ is ignored and secret/ is excluded.
        project.output.setLength(0)
        host.ragCommand("status", "")
        "indexing queue: 0" in project.output && "indexed files in DB: 7" in project.output
      }
      val query = """{"query": "show a welcome message when the password is right"}"""
      // Embedding search answers with plain path strings, nearest first, unlike BM25's objects
      // with text.
      assertTrue(host.call("code_search", query)!!.status!!.startsWith("""["${project.path("src/ui/LoginScreen.kt")}""""))

      // A stop and start in the same system folder. The vector database on disk must still report
      // 7 files and answer the query without reindexing. last picks the newest status line, since
      // the output keeps growing.
      RagIndexerService.getInstance().stop()
      RagIndexerService.getInstance().start()
      host.ragCommand("status", "")
      assertContains(project.output.lines().last { "indexed files in DB" in it }, "DB: 7")
      assertTrue(host.call("code_search", query)!!.status!!.startsWith("""["${project.path("src/ui/LoginScreen.kt")}""""))
    } finally {
      restartIndexer("studiobot.rag.embeddings" to null)
    }
  }

  @Test
  fun `vector search gives each file once by its nearest row, skips removed files, and removed files recover until cleanup`() {
    // A fresh database file. Disposing parent closes the client, so the reopen below reads only
    // what reached the file.
    val path = Files.createTempDirectory("db").resolve("index.db").toString()
    val parent = Disposer.newDisposable()
    val db = LocalVectorDBClient.create(path, parent)
    // File 1 gets two rows, file 2 one row, and file 3 a row with no vector, which never shows in
    // results. Query (0,1) meets file 1's row (0,1) exactly, so file 1 comes first. Query
    // (0.6,0.8) lies closer to (0.7,0.7) than to either row of file 1, so file 2 leads. With a
    // limit of 1, only file 2 is returned.
    db.addOrUpdate(listOf(EmbeddingData(1, v(1f, 0f)), EmbeddingData(1, v(0f, 1f)), EmbeddingData(2, v(0.7f, 0.7f)), EmbeddingData(3, null)))
    assertEquals(listOf(1, 2), db.search(v(0f, 1f), 10))
    assertEquals(listOf(2, 1), db.search(v(0.6f, 0.8f), 10))
    assertEquals(listOf(2), db.search(v(0.6f, 0.8f), 1))

    db.addOrUpdate(listOf(EmbeddingData(1, v(1f, 0f))))
    // unindex hides file 2 from search but keeps its rows. tryRecover brings it back once and
    // returns false on a second try.
    db.unindex(2)
    assertEquals(listOf(1), db.search(v(0f, 1f), 10))
    assertTrue(db.tryRecover(2))
    assertFalse(db.tryRecover(2))
    db.unindex(2)
    // After a second unindex, cleanup deletes file 2's rows for good, so it can no longer be
    // recovered.
    db.performPeriodicCleanup()
    assertFalse(db.tryRecover(2))
    db.unindex(3)
    Disposer.dispose(parent)

    val reopened = LocalVectorDBClient.create(path, Disposer.newDisposable())
    // Only file 1 counts. File 2 was cleaned up, and file 3's unindexed state survived the reopen,
    // which is why it can still be recovered.
    assertEquals(1, reopened.count())
    assertTrue(reopened.tryRecover(3))
    assertEquals(listOf(1), reopened.search(v(0f, 1f), 10))
  }

  @Test
  fun `the batcher merges repeats by key, sends at the size limit or after the delay, and never an empty batch`() = runTest {
    // Unlimited channels never suspend on send, so tryReceive sees every batch already produced.
    val input = Channel<String>(Channel.UNLIMITED)
    val output = Channel<Collection<Pair<String, Int>>>(Channel.UNLIMITED)
    // Limit 2, delay 10 s, key is the first character. The merge gets the earlier value for the
    // key, or null, and counts repeats. Trace: a1 gives (a1,1), a2 merges into (a2,2), and b1
    // makes two keys, so that batch goes at once. c1 starts a new batch that waits for the delay.
    val batcher = DocumentBatcher<String, Pair<String, Int>, Char>(2, 10.seconds, input, output, { it[0] }) { old, new ->
      new to (old?.second ?: 0) + 1
    }
    val job = launch { batcher.runBatcher() }
    listOf("a1", "a2", "b1", "c1").forEach { input.send(it) }
    runCurrent()
    assertEquals(listOf("a2" to 2, "b1" to 1), output.tryReceive().getOrThrow().toList())
    assertTrue(output.tryReceive().isFailure)
    // The partial batch with c1 leaves after 10 s of virtual time.
    advanceTimeBy(10.seconds)
    runCurrent()
    assertEquals(listOf("c1" to 1), output.tryReceive().getOrThrow().toList())
    // With nothing queued, a further minute produces no batch at all.
    advanceTimeBy(60.seconds)
    assertTrue(output.tryReceive().isFailure)
    job.cancel()
  }
}
