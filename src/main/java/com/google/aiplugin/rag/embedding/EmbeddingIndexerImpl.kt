/*
 * Embeds file text with a Gemini embedding model, stores the vectors in a local vector database
 * and answers similarity searches by file id. Files passed to index() go into an unbounded
 * channel; DocumentBatcher groups them by VirtualFile, using INDEX_BATCH_SIZE and the commit
 * interval, and forwards batches to indexBatchChannel. The model runner coroutine takes each
 * batch, settles it against pending unindex requests, embeds the remaining files and removes ids
 * marked only for unindexing. indexQueueCounter counts queued but unprocessed files; index()
 * raises it, and the runner or a rebuild lowers it. A separate cleaner coroutine runs periodic
 * database cleanup, and dispose cancels all three jobs launched in init.
 */
package com.google.aiplugin.rag.embedding

import com.android.studio.ml.experimental.GeminiEmbeddingModel
import com.android.studio.ml.experimental.GeminiEmbeddingModels
import com.android.tools.idea.studiobot.ContentEmbedding
import com.android.tools.idea.studiobot.EmbeddingModel
import com.android.tools.idea.studiobot.EmbeddingRequest
import com.google.aiplugin.rag.internal.CRAWLER_NAME
import com.google.aiplugin.rag.internal.IndexRebuilder
import com.google.aiplugin.rag.internal.RagIndexerFactory
import com.google.aiplugin.rag.internal.id
import com.google.aiplugin.rag.internal.isContextSharingDenied
import com.google.aiplugin.rag.processing.FileProcessor
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.FileContent
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting

open class EmbeddingIndexerImpl
private constructor(
  private val scope: CoroutineScope,
  private val ioDispatcher: CoroutineDispatcher,
  private val indexDirectory: Path,
  private val indexCommitInterval: Duration,
  private val model: EmbeddingModel,
  override val searchTool: EmbeddingSearchTool = EmbeddingSearchTool(),
) : EmbeddingIndexer, Disposable {

  open val logger: Logger = Logger.getInstance(EmbeddingIndexerImpl::class.java)

  // Opened lazily on first use, which happens inside the worker coroutines, after init has created
  // indexDirectory.
  protected open val vectorDB: LocalVectorDBClient by lazy {
    val path = indexDirectory.resolve(LOCAL_DB_FILE_NAME)

    LocalVectorDBClient.create(path.toString(), this)
  }

  private val workerThreads = mutableListOf<Job>()

  private val indexChannel: Channel<FileContent> = Channel(Channel.UNLIMITED)
  /** The collection of files paired with the current number of [FileContent] represented by them */
  private val indexBatchChannel: Channel<Collection<Pair<FileContent, Int>>> =
    Channel(Channel.UNLIMITED)
  private val unindexChannel: Channel<Int> = Channel(Channel.UNLIMITED)

  // When a file is already pending, the newer content replaces the older one and the count grows
  // by one. A file queued three times leaves Pair(latest, 3), so the runner deducts 3 from
  // indexQueueCounter.
  private val fileBatcher: DocumentBatcher<FileContent, Pair<FileContent, Int>, VirtualFile> =
    DocumentBatcher(
      INDEX_BATCH_SIZE,
      indexCommitInterval,
      indexChannel,
      indexBatchChannel,
      { it.file },
      { oldFileContent, newFileContent -> Pair(newFileContent, (oldFileContent?.second ?: 0) + 1) },
    )

  @VisibleForTesting val indexQueueCounter = AtomicInteger()

  // The directory must exist before the workers start, because they open the database file inside
  // it.
  init {
    Files.createDirectories(indexDirectory)

    workerThreads.add(scope.launch { fileBatcher.runBatcher() })
    workerThreads.add(launchModelRunner())
    workerThreads.add(launchDatabaseCleaner())
  }

  /**
   * Creates a new EmbeddingIndexer backed by the default Gemini embedding model, optionally served
   * from the given API URL.
   */
  private constructor(
    scope: CoroutineScope,
    ioDispatcher: CoroutineDispatcher,
    indexDirectory: Path,
    indexCommitInterval: Duration,
    modelApiUrl: String?,
  ) : this(
    scope,
    ioDispatcher,
    indexDirectory,
    indexCommitInterval,
    if (modelApiUrl != null) {
      GeminiEmbeddingModel.embeddingModel(GeminiEmbeddingModels.DEFAULT, modelApiUrl)
    } else {
      GeminiEmbeddingModel.embeddingModel(GeminiEmbeddingModels.DEFAULT)
    },
  )

  // Uses the IDE system cache directory, the default commit interval and the model's default
  // endpoint.
  constructor(
    scope: CoroutineScope
  ) : this(
    scope,
    Dispatchers.IO,
    PathManager.getSystemDir().resolve("caches").resolve("gemini").resolve("embedding"),
    INDEX_COMMIT_INTERVAL,
    null,
  )

  private fun launchModelRunner(): Job {
    return scope.launch(ioDispatcher) {
      while (isActive) {
        // Accumulate files to index from the channels
        val filesWithCount = indexBatchChannel.receive()
        val countToDeduct = filesWithCount.sumOf { it.second }
        val filesToIndex = filesWithCount.map { it.first }
        val fileIdsToIndex = filesToIndex.mapNotNullTo(mutableSetOf()) { id(it.file) }
        // Unindex requests are read without suspending, so only removals queued so far are settled
        // against this batch.
        val fileIdsToUnindex = drainAvailable(unindexChannel)

        // A file is skipped if it has no id, if it is pending removal, or if vectorDB.tryRecover
        // returns true for its id.
        val filesOnlyToIndex =
          filesToIndex.filter {
            val fileId = id(it.file)
            fileId != null &&
              !fileIdsToUnindex.contains(fileId) &&
              !vectorDB.tryRecover(fileId)
          }
        // Ids that are both indexed and unindexed in one round are left alone. For batch ids {1,2}
        // and unindex ids {2,3}, file 1 is embedded, id 3 is removed and id 2 is untouched.
        val fileIdsOnlyToUnindex = fileIdsToUnindex - fileIdsToIndex

        // Run model to embed text
        if (filesOnlyToIndex.isNotEmpty()) {
          addEmbeddingsToDB(filesOnlyToIndex, model)
        }
        // The deduction happens whether or not embedding succeeded, because addEmbeddingsToDB logs
        // per-file failures instead of throwing.
        indexQueueCounter.addAndGet(-countToDeduct)

        for (fileIdToUnindex in fileIdsOnlyToUnindex) {
          vectorDB.unindex(fileIdToUnindex)
        }
      }
    }
  }

  private fun launchDatabaseCleaner(): Job {
    return scope.launch(ioDispatcher) {
      val interval = vectorDB.getCleanupInterval()

      // With no cleanup interval, the job suspends until cancelled, so dispose still has a live
      // job to cancel.
      if (interval.isInfinite()) {
        awaitCancellation()
      } else {
        while (isActive) {
          delay(interval)
          vectorDB.performPeriodicCleanup()
        }
      }
    }
  }

  /** Removes all available elements in the channel and returns them. */
  private fun drainAvailable(channel: Channel<Int>): Set<Int> {
    var element = channel.tryReceive().getOrNull()
    val availableElements: MutableSet<Int> = mutableSetOf()

    while (element != null) {
      availableElements.add(element)
      element = channel.tryReceive().getOrNull()
    }

    return availableElements
  }

  /** Embed and index data */
  private suspend fun addEmbeddingsToDB(
    files: Collection<FileContent>,
    model: EmbeddingModel,
  ) {
    // Requests from several files are pooled and flushed once they reach recommendedBatchSize. A
    // file's requests are added together, so a flush can exceed that size: with 100 recommended
    // and 90 pending, a file adding 30 sends 120.
    val requestMetadata = mutableListOf<RequestMetadata>()
    val emptyFiles = mutableListOf<Int>()
    files.forEach { file ->
      val fileId = id(file.file) ?: return@forEach
      val filePath = file.file.path

      try {
        val requests =
          FileProcessor.getInstance()
            .getIndexableTexts(file)
            .filter { it.isNotBlank() }
            .map { text ->
              val textAsString = limit(text, model.maxLengthToRead).toString()

              RequestMetadata(fileId, EmbeddingRequest.ForDocument(filePath, textAsString))
            }
            .toList()

        // Files without any non-blank text are stored with a null vector, so they still get a
        // database entry.
        if (requests.isEmpty()) {
          emptyFiles.add(fileId)
        } else {
          requestMetadata.addAll(requests)

          if (requestMetadata.size >= model.recommendedBatchSize) {
            runModelAndAddToDB(model, requestMetadata)

            requestMetadata.clear()
          }
        }
      } catch (e: Exception) {
        // A failure on one file is logged, and the remaining files are still processed.
        logger.warn("Fail on running embedding model for ${filePath}", e)
      }
    }

    if (requestMetadata.isNotEmpty()) {
      runModelAndAddToDB(model, requestMetadata)
    }

    if (emptyFiles.isNotEmpty()) {
      vectorDB.addOrUpdate(emptyFiles.map { EmbeddingData(it, null, null) })
    }
  }

  private suspend fun runModelAndAddToDB(
    model: EmbeddingModel,
    requestMetadata: List<RequestMetadata>,
  ) {
    val embeddings = mutableListOf<ContentEmbedding>()

    try {
      val mark = TimeSource.Monotonic.markNow()
      embeddings.addAll(model.batchEmbedContents(requestMetadata.map { it.request }))
      val timeTakenForRequest = mark.elapsedNow()

      // Spaces request starts at least 400 ms apart. A call taking 150 ms is followed by a 250 ms
      // wait.
      if (timeTakenForRequest < MODEL_REQUEST_INTERVAL) {
        delay(MODEL_REQUEST_INTERVAL - timeTakenForRequest)
      }
    } catch (e: Exception) {
      logger.warn(e)

      // If the model call fails, the whole batch is dropped and nothing is written for it.
      return
    }

    try {
      // Embeddings are paired with requests by position, so a file split into several texts gets
      // several entries under the same file id.
      val data =
        embeddings.mapIndexed { index, embedding ->
          EmbeddingData(requestMetadata[index].fileId, EmbeddingVector(embedding.values), null)
        }

      vectorDB.addOrUpdate(data)
    } catch (e: Exception) {
      logger.warn(e)
    }
  }

  /**
   * Add a file to the indexing queue.
   *
   * This method is thread-safe, and checks the indexing blacklist.
   */
  override fun index(fileContent: FileContent) {
    // Denied files are neither counted nor queued.
    if (isContextSharingDenied(fileContent.file)) {
      return
    }

    // The counter is raised before the send, so the runner can never deduct a file that was not
    // yet counted.
    indexQueueCounter.incrementAndGet()

    indexChannel.trySend(fileContent)
  }

  /**
   * Add a file with the id to the unindexing queue.
   *
   * This method is thread-safe and does not check the indexing blacklist.
   */
  override fun unindex(fileId: Int) {
    // Unindex requests are not counted in indexQueueCounter.
    unindexChannel.trySend(fileId)
  }

  /** Check whether the given file is present in the index database. */
  override fun isIndexed(file: VirtualFile): Boolean {
    return id(file)?.let { vectorDB.contains(it) } ?: false
  }

  /**
   * Search using the given query and returns a limited number of top matches, identified by their
   * file ids.
   */
  override suspend fun search(query: String): List<Int> {
    val queryEmbedding = model.embedContent(EmbeddingRequest.ForCodeRetrievalQuery(query))
    val vector = EmbeddingVector(queryEmbedding.values)

    // Returns at most 200 file ids.
    return vectorDB.search(vector, 200)
  }

  override fun dispose() {
    workerThreads.forEach {
      if (it.isActive) {
        it.cancel()
      }
    }
  }

  override fun requestIndexRebuild() {
    // Queued work is discarded before the database is cleared, so stale batches are not written
    // into the rebuilt index. The model runner never deducts the dropped files from the queue size.
    indexQueueCounter.addAndGet(-clear(indexChannel) - clear(indexBatchChannel) { batch -> batch.sumOf { it.second } })
    clear(unindexChannel)

    vectorDB.clearAll()

    // The crawler then feeds files back through index() to fill the emptied database.
    IndexRebuilder.getInstance().startRebuild(CRAWLER_NAME, this)
  }

  /** Empties [channel] and returns the number of queued files dropped, [files] of each element. */
  private fun <T> clear(channel: Channel<T>, files: (T) -> Int = { 1 }): Int {
    var dropped = 0
    while (true) {
      // Each batch adds its summed counts. Batches with counts 3 and 1 add 4, matching what the
      // model runner would have deducted.
      dropped += files(channel.tryReceive().getOrNull() ?: return dropped)
    }
  }

  // Reports the queue counter and the database row count as a small HTML page.
  override fun getStatus(): String? {
    return """
      <html>
        <body>
        <p>Number of files in indexing queue: ${indexQueueCounter.get()}</p>
        <p>Number of indexed files in DB: ${vectorDB.count()}</p>
        </body>
      </html>
    """
      .trimIndent()
  }

  override fun getVersion() = super<EmbeddingIndexer>.getVersion()

  // Lets the RAG framework create instances that use the default model, directory and commit
  // interval.
  companion object : RagIndexerFactory {
    val INDEX_COMMIT_INTERVAL = 30.seconds
    private val MODEL_REQUEST_INTERVAL = 400.milliseconds

    private const val INDEX_BATCH_SIZE = 8000

    @VisibleForTesting const val LOCAL_DB_FILE_NAME: String = "index.db"

    override fun createIndexer(scope: CoroutineScope): EmbeddingIndexerImpl {
      return EmbeddingIndexerImpl(scope)
    }
  }
}
