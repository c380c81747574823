package com.google.aiplugin.rag.bm25

import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.rag.internal.CRAWLER_NAME
import com.google.aiplugin.rag.internal.CrawlerBasedRagIndexer
import com.google.aiplugin.rag.internal.IndexRebuilder
import com.google.aiplugin.rag.internal.RagIndexerFactory
import com.google.aiplugin.rag.internal.id
import com.google.aiplugin.rag.internal.reportRagIndexError
import com.google.aiplugin.rag.internal.reportRagIndexMetrics
import com.google.aiplugin.rag.lucene.LuceneIndexWriterManagerService
import com.google.aiplugin.rag.lucene.getVirtualFileIdQuery
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.FileContent
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.launch
import org.HdrHistogram.Histogram
import org.apache.lucene.index.DirectoryReader
import org.apache.lucene.index.IndexReader
import org.apache.lucene.index.IndexWriter
import org.apache.lucene.index.IndexWriterConfig
import org.apache.lucene.search.IndexSearcher
import org.apache.lucene.search.similarities.BM25Similarity
import org.apache.lucene.store.FSDirectory
import org.apache.lucene.store.LockObtainFailedException
import org.jetbrains.annotations.VisibleForTesting

/**
 * A BM25 document indexer that can be updated in-place
 *
 * Although thread-safe, the [CrawlerBm25Indexer] is designed with a single-writer multiple-reader
 * situation in mind.
 *
 * Normal usage is to invoke [index] / [unindex] to update the BM25 index. The index is committed in
 * [indexCommitter]. Clients must not interact with the index directly - they should invoke
 * [searchTool] to retrieve documents from the index.
 */
internal class CrawlerBm25Indexer
@VisibleForTesting
constructor(
  private val scope: CoroutineScope,
  private val ioDispatcher: CoroutineDispatcher,
  private val indexDirectory: Path,
  private val indexCommitInterval: Duration,
  override val searchTool: Bm25SearchTool = Bm25SearchTool(),
) : Bm25Indexer, CrawlerBasedRagIndexer, Disposable {
  private val logger = Logger.getInstance(CrawlerBm25Indexer::class.java)

  override val analyzer = CodeAnalyzer()
  override val similarity: BM25Similarity = BM25Similarity()

  /**
   * Note: this attribute is read from multiple threads; it is updated by the index committer and
   * by [deleteIndex].
   */
  override var numberOfIndexedDocs = 0
    private set

  private val indexWriter: IndexWriter
  private val releaseIndexWriter: () -> Unit
  // This tracks up to MAX_MEASURED_LATENCY_MS with one significant digit, which is coarse but
  // small. All access goes through histogramLock.
  private val indexingDurationInMillisHistogram =
    Histogram(MAX_MEASURED_LATENCY_MS, /*numberOfSignificantValueDigits = */ 1)
  private val histogramLock = Object()

  private val indexCommitter: Job
  private val unindexCommitter: Job

  // Unlimited capacity - we don't care how long it gets, as long as there is enough memory to hold
  // the file IDs
  private val unindexChannel = Channel<Int>(Channel.UNLIMITED)

  @VisibleForTesting val hasUncommittedChanges = AtomicBoolean()

  // Set before init, whose committer reports the metrics at once.
  private var metrics: Metrics = Metrics()

  private var metricsQueue: MutableList<Metrics> = mutableListOf()
  private val metricsLock = Object()

  init {
    // Ownership depends on the flag. A writer from the service is handed back to the service,
    // while a writer built here closes both itself and its directory.
    if (StudioBotFlags.getInstance().useLucindexForRag()) {
      indexWriter =
        LuceneIndexWriterManagerService.getInstance()
          .getIndexWriter(indexDirectory, createIndexWriterConfig())
      releaseIndexWriter = {
        LuceneIndexWriterManagerService.getInstance().releaseIndexWriter(indexDirectory, indexWriter)
      }
    } else {
      val fsDir = FSDirectory.open(indexDirectory)
      indexWriter = createIndexWriter(fsDir)
      releaseIndexWriter = {
        indexWriter.close()
        fsDir.close()
      }
    }

    // The committers start only after indexWriter is assigned, because both of them use it.
    indexCommitter = scope.launch(ioDispatcher) { runIndexCommitter(this) }
    unindexCommitter = scope.launch(ioDispatcher) { runUnindexCommitter(this) }
  }

  private fun createIndexWriterConfig(): IndexWriterConfig {
    val config = IndexWriterConfig(analyzer)
    // CREATE_OR_APPEND reopens an existing index across sessions and creates one if none exists.
    config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND)
    config.setSimilarity(similarity)
    config.parentField = "@internal:parent"
    return config
  }

  /**
   * Tries to create an IndexWriter. If the index writer throws a [LockObtainFailedException] (e.g.,
   * because of a crash in a previous session), the write.lock file is deleted and the index writer
   * is recreated.
   *
   * @param fsDir the [FSDirectory] to use for the index writer
   * @return the created [IndexWriter]
   */
  private fun createIndexWriter(fsDir: FSDirectory): IndexWriter {
    try {
      return IndexWriter(fsDir, createIndexWriterConfig())
    } catch (e: LockObtainFailedException) {
      logger.warn("Could not obtain lock on index directory: ${e.message}")
      // Only the lock file is removed, and the writer is created once more. If that attempt fails,
      // the exception propagates to the caller.
      val writeLockPath = fsDir.directory.resolve(IndexWriter.WRITE_LOCK_NAME)
      val deleted = Files.deleteIfExists(writeLockPath)
      logger.info("Deleting write.lock, status: $deleted")
      return IndexWriter(fsDir, createIndexWriterConfig())
    } catch (e: Exception) {
      // Cancellation and control-flow exceptions are rethrown so that coroutine cancellation and
      // platform control flow still work.
      if (e is CancellationException || e is ControlFlowException) {
        throw e
      }
      reportRagIndexError(
        "Non-lock error creating IndexWriter - rebuilding index",
        e,
        indexer = this,
      )
      // Any other failure throws the old index away and asks the crawler to repopulate the new
      // empty directory.
      FileUtil.deleteWithRenamingIfExists(fsDir.directory)
      rebuildCrawlerIndex()
      return IndexWriter(fsDir, createIndexWriterConfig())
    }
  }

  suspend fun runIndexCommitter(scope: CoroutineScope) {
    while (scope.isActive) {
      try {
        val needsToCommit = indexWriter.hasUncommittedChanges()
        // This records whether changes were pending before this pass's commit.
        hasUncommittedChanges.set(needsToCommit)
        if (needsToCommit) {
          indexWriter.commit()
        }
        reportMetrics()
        // The count comes from the writer's stats after the commit and is refreshed once per
        // interval.
        numberOfIndexedDocs = indexWriter.docStats.numDocs
        delay(indexCommitInterval)
      } catch (e: Exception) {
        if (e is CancellationException || e is ControlFlowException) {
          throw e
        }
        reportRagIndexError("In indexCommitter", e)
        // Any other error ends the committer for good. After that, index and unindex see it as
        // inactive and fall back to pooled threads.
        return
      }
    }
  }

  suspend fun runUnindexCommitter(scope: CoroutineScope) {
    try {
      while (scope.isActive) {
        val fileIdToUnindex = unindexChannel.receive()
        deleteIndex(fileIdToUnindex)
      }
    } catch (e: ClosedReceiveChannelException) {
      logger.warn("Unindex channel closed", e)
    } catch (e: Exception) {
      if (e is CancellationException || e is ControlFlowException) {
        throw e
      }
      reportRagIndexError("In unindexCommitter", e)
    }
  }

  private data class Metrics(
    var indexedKtFiles: Int = 0,
    var indexedJavaFiles: Int = 0,
    var indexedGeneratedFiles: Int = 0,
    var indexedFiles: Int = 0,
    var indexingTimeMs: Long = 0L,
  )

  private fun reportMetrics() {
    val metricsToSend = mutableListOf<Metrics>()
    synchronized(metricsLock) {
      // If there aren't any files indexed, don't report metrics.
      if (metrics.indexedFiles > 0) {
        metricsQueue.add(metrics)
        metrics = Metrics()
      }
      // The queue is swapped out under the lock and reported outside it, so updateMetrics is not
      // blocked while metrics are sent.
      metricsToSend.addAll(metricsQueue)
      metricsQueue = mutableListOf()
    }
    // Report metrics synchronously on the index committer thread
    metricsToSend.forEach {
      // Each queued batch has at least one file, so this average never divides by zero. For
      // example, 10,000 files taking 25,000 ms in total report 2 ms per file.
      reportRagIndexMetrics(
        it.indexedFiles,
        it.indexedKtFiles,
        it.indexedJavaFiles,
        it.indexedGeneratedFiles,
        (it.indexingTimeMs / it.indexedFiles),
      )
    }
  }

  override fun openIndexReader(): IndexReader {
    return DirectoryReader.open(indexWriter)
  }

  private fun updateMetrics(fileType: FileType, millis: Long) {
    synchronized(metricsLock) {
      metrics.indexedFiles++
      if (fileType.defaultExtension == "kt") {
        metrics.indexedKtFiles++
      } else if (fileType.defaultExtension == "java") {
        metrics.indexedJavaFiles++
      } else if (fileType.isBinary) {
        metrics.indexedGeneratedFiles++
      }
      metrics.indexingTimeMs += millis
      // A full batch of 10,000 files is queued right away. The committer reports it on its next
      // pass, together with any partial batch.
      if (metrics.indexedFiles >= 10_000) {
        // Queue a full batch for reporting and start a new one
        metricsQueue.add(metrics)
        metrics = Metrics()
      }
    }
  }

  override fun index(fileContent: FileContent) {
    val file = fileContent.file
    val fileId = file.id() ?: return

    val start = System.currentTimeMillis()
    try {
      // Deleting first makes re-indexing a file replace its earlier documents instead of adding
      // duplicates.
      deleteIndex(fileId)
      // Add the document to the index (committed in indexCommitter)
      indexWriter.addDocuments(fileContent.toBm25Documents(indexableFile = true))
    } catch (e: Exception) {
      if (e is ControlFlowException) {
        throw e
      }
      reportRagIndexError("In index", e)
    }
    val millis = System.currentTimeMillis() - start
    // In this fallback the commit runs on a pooled thread and the method returns early, so this
    // file is left out of the metrics and the histogram.
    if (!indexCommitter.isActive) {
      // If the indexCommitter is not running, the index won't be committed by it, so commit on a
      // pooled thread instead.
      logger.warn(
        "The thread handling indexing is not active. We use pooled thread instead.",
      )
      reportRagIndexError("indexCommitter is not active in index")
      ApplicationManager.getApplication().executeOnPooledThread {
        indexWriter.commit()
      }
      return
    }
    val fileType = fileContent.fileType
    updateMetrics(fileType, millis)
    synchronized(histogramLock) {
      // The histogram cannot record values above MAX_MEASURED_LATENCY_MS, so longer times are
      // clamped. A 12,500 ms run is recorded as 10,000.
      indexingDurationInMillisHistogram.recordValue(millis.coerceAtMost(MAX_MEASURED_LATENCY_MS))
    }
    if (millis > 2000) {
      val indexTimeWarning =
        "Took ${millis} ms to index ${fileContent.file.path}"
      logger.info(indexTimeWarning)
      reportRagIndexError(indexTimeWarning)
    }
  }

  // It is safe to call unindex concurrently with one indexCommitter invocation
  override fun unindex(fileId: Int) {
    // Once the committer has stopped, IDs sent to the channel would never be received, so the
    // delete runs directly.
    if (!unindexCommitter.isActive) {
      // If the unindexCommitter is not running, queued file IDs would never be processed, so delete
      // on a pooled thread instead.
      logger.warn(
        "The thread handling unindexing is not active. We use pooled thread instead.",
      )
      reportRagIndexError("unindexCommitter is not active in unindex")
      ApplicationManager.getApplication().executeOnPooledThread { deleteIndex(fileId) }
      return
    }
    // The channel is unlimited, so trySend fails only if the channel is closed. The result is
    // ignored.
    unindexChannel.trySend(fileId)
  }

  /**
   * Deletes the indexed documents for the given file and refreshes [numberOfIndexedDocs]
   *
   * This method is called both from the unindex committer and from [index].
   */
  private fun deleteIndex(fileId: Int) {
    try {
      // Delete the index for this document (committed in indexCommitter)
      indexWriter.deleteDocuments(getVirtualFileIdQuery(fileId))
      // Update the number of indexed documents
      openIndexReader().use {
        // The reader opened from the writer includes uncommitted changes, so this count already
        // reflects the delete.
        numberOfIndexedDocs = it.numDocs()
      }
    } catch (e: Exception) {
      if (e is ControlFlowException) {
        throw e
      }
      val warning = "deleteIndex had an exception"
      logger.warn(warning, e)
      reportRagIndexError(warning, e)
    }
  }

  override fun isIndexed(file: VirtualFile): Boolean {
    val fileId = file.id() ?: return false
    val query = getVirtualFileIdQuery(fileId)
    try {
      openIndexReader().use { idxReader ->
        val indexSearcher = IndexSearcher(idxReader)
        val count = indexSearcher.count(query)
        // One file may map to several documents, so any match means the file is indexed.
        return count > 0
      }
    } catch (e: Exception) {
      if (e is ControlFlowException) {
        throw e
      }
      val indexNotFoundWarning =
        "BM25 index is not found in $indexDirectory"
      logger.warn(indexNotFoundWarning, e)
      reportRagIndexError(indexNotFoundWarning, e)
    }
    // Reaching this line means the lookup failed, and the file is treated as not indexed.
    return false
  }

  /**
   * Stops the committers, commits any remaining changes to the index and releases the indexWriter.
   */
  override fun dispose() {
    try {
      // Cancelling only requests a stop and does not wait for the loops to end. The final commit
      // below keeps pending changes from being lost.
      indexCommitter.cancel()
      unindexCommitter.cancel()
      if (indexWriter.hasUncommittedChanges()) {
        indexWriter.commit()
      }
      // The writer is released last, after the final commit.
      releaseIndexWriter()
    } catch (e: Exception) {
      if (e is ControlFlowException) {
        throw e
      }
      logger.warn("Error closing index writer", e)
      reportRagIndexError("Error closing index writer", e)
    }
  }

  override fun requestIndexRebuild() {
    // this drops every document in the bm25 index before the crawler rebuilds it
    indexWriter.deleteAll()
    // Committing makes the empty index durable before the crawler starts adding documents again.
    indexWriter.commit()
    rebuildCrawlerIndex()
  }

  private fun rebuildCrawlerIndex() {
    IndexRebuilder.getInstance().startRebuild(CRAWLER_NAME, this)
  }

  override fun getStatus(): String {
    val builder = StringBuilder()
    builder.appendLine("<html><body>")
    builder.appendLine("<p>Total # of docs: ${indexWriter.docStats.numDocs}</p>")
    synchronized(histogramLock) {
      val outputStream = ByteArrayOutputStream()
      // Autoflush is on, so all output is in the buffer when the stream closes.
      PrintStream(outputStream, true, StandardCharsets.UTF_8).use {
        // Values are recorded in milliseconds, so they are printed without unit scaling.
        indexingDurationInMillisHistogram.outputPercentileDistribution(it, 1.0)
      }
      builder.appendLine("<p>Indexing time histogram:</p>")
      builder.appendLine("<pre>")
      builder.appendLine(outputStream.toString(StandardCharsets.UTF_8))
      builder.appendLine("</pre>")
    }
    builder.appendLine("</body></html>")
    return builder.toString()
  }

  override fun getVersion(): Int {
    // This explicitly selects the CrawlerBasedRagIndexer implementation of getVersion.
    return super<CrawlerBasedRagIndexer>.getVersion()
  }

  companion object : RagIndexerFactory {
    private var creationTrace: Throwable? = null
    private val creationTraceLock = Object()

    private fun defaultIndexDirectory(): Path {
      val systemDir = PathManager.getSystemDir()
      val caches = systemDir.resolve("caches")
      val gemini = caches.resolve("gemini")
      return gemini.resolve("bm25")
    }

    private val INDEX_COMMIT_INTERVAL = 30.seconds

    private const val MAX_MEASURED_LATENCY_MS = 10_000L

    /**
     * Creates a new [CrawlerBm25Indexer].
     *
     * WARNING: only one BM25 indexer can be active at a time. Repeated calls to this function will
     * assert until the previously created indexer is disposed.
     */
    override fun createIndexer(scope: CoroutineScope): CrawlerBm25Indexer {
      synchronized(creationTraceLock) {
        val oldTrace = creationTrace
        if (oldTrace != null) {
          // The earlier creation trace is attached as the cause, so the error shows where the live
          // indexer was created.
          throw AssertionError("Bm25Indexer already created - cannot recreate", oldTrace)
        }
        val indexer =
          CrawlerBm25Indexer(
            scope = scope,
            ioDispatcher = Dispatchers.IO,
            indexDirectory = defaultIndexDirectory(),
            indexCommitInterval = INDEX_COMMIT_INTERVAL,
          )
        // The trace is set only after the constructor succeeds, so a failed construction does not
        // block later calls.
        creationTrace = Throwable("Previous Bm25Indexer created here")
        // Clear the creation trace when this indexer is disposed
        Disposer.register(indexer) {
          synchronized(creationTraceLock) { creationTrace = null }
        }
        return indexer
      }
    }
  }
}
