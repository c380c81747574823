/*
 * Keeps each file's embedding vectors in memory and appends every change to a binary log file, so
 * that opening replays the log to rebuild the map. A record is an op byte and a file id int, and
 * for PUT a vector count, then each vector's length (-1 for null) and its floats. Reads and writes
 * synchronize on the instance. rewrite replaces the log with one PUT per entry.
 */
package com.google.aiplugin.rag.embedding

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/**
 * A vector database in one file: a log of changes replayed on opening, kept in memory for search, and compacted by
 * [performPeriodicCleanup]. Each file has rows, one per embedded text; [unindex] only marks them, so that
 * [tryRecover] can bring them back until the next cleanup.
 */
class LocalVectorDBClient private constructor(private val file: File) : Disposable {
  /**
   * The vectors may include nulls; removed marks a soft deletion.
   */
  private class Entry(val vectors: List<EmbeddingVector?>, var removed: Boolean = false)

  /**
   * Rows by file id, in insertion order.
   */
  private val entries = LinkedHashMap<Int, Entry>()
  private var log: DataOutputStream

  init {
    // The log is replayed before it is reopened for appending, so new records extend it.
    if (file.isFile) DataInputStream(file.inputStream().buffered()).use { replay(it) }
    log = open(append = true)
  }

  private fun open(append: Boolean) = DataOutputStream(FileOutputStream(file, append).buffered())

  private fun replay(input: DataInputStream) {
    try {
      while (true) {
        // Reading past the end throws EOFException, which ends the replay.
        val op = input.readByte().toInt()
        val fileId = input.readInt()
        when (op) {
          // PUT replaces the whole entry, which also clears any removed mark.
          PUT -> entries[fileId] = Entry(List(input.readInt()) {
            val size = input.readInt()
            // A length of -1 restores a null vector.
            if (size < 0) null else EmbeddingVector(FloatArray(size) { input.readFloat() })
          })
          // REMOVE and RECOVER for unknown ids change nothing.
          REMOVE -> entries[fileId]?.removed = true
          RECOVER -> entries[fileId]?.removed = false
        }
      }
    } catch (_: EOFException) {
      // The end of the log, or a record cut short by a crash.
    }
  }

  /**
   * rewrite passes its own stream as out, so the temp file gets the same record layout.
   */
  private fun write(op: Int, fileId: Int, vectors: List<EmbeddingVector?> = emptyList(), out: DataOutputStream = log) {
    out.writeByte(op)
    out.writeInt(fileId)
    if (op == PUT) {
      out.writeInt(vectors.size)
      vectors.forEach { v ->
        out.writeInt(v?.values?.size ?: -1)
        v?.values?.forEach(out::writeFloat)
      }
    }
    // Each record is flushed as soon as it is written.
    out.flush()
  }

  /** Replaces the rows of each file in [data]. */
  @Synchronized
  fun addOrUpdate(data: List<EmbeddingData>) {
    // Rows for id 7 and 9 give two PUT records; any earlier rows of those files are replaced, not
    // added to.
    data.groupBy { it.fileId }.forEach { (fileId, rows) ->
      entries[fileId] = Entry(rows.map { it.vector })
      write(PUT, fileId, rows.map { it.vector })
    }
  }

  /** Marks the rows of [fileId] as removed. */
  @Synchronized
  fun unindex(fileId: Int) {
    // Unknown or already removed ids write nothing.
    val entry = entries[fileId]?.takeIf { !it.removed } ?: return
    entry.removed = true
    write(REMOVE, fileId)
  }

  /** Brings back the rows of [fileId] that [unindex] marked; true if there were any. */
  @Synchronized
  fun tryRecover(fileId: Int): Boolean {
    // Only an entry marked removed can come back; after a cleanup it is gone, and this returns
    // false.
    val entry = entries[fileId]?.takeIf { it.removed } ?: return false
    entry.removed = false
    write(RECOVER, fileId)
    return true
  }

  /**
   * False for both unknown and removed ids.
   */
  @Synchronized
  fun contains(fileId: Int): Boolean = entries[fileId]?.removed == false

  /** The number of files indexed. */
  @Synchronized
  fun count(): Int = entries.values.count { !it.removed }

  /** The distinct ids of the files with the rows nearest to [vector] by cosine, nearest first, at most [limit]. */
  @Synchronized
  fun search(vector: EmbeddingVector, limit: Int): List<Int> =
    entries.filterValues { !it.removed }
      .mapNotNull { (fileId, entry) -> entry.vectors.filterNotNull().maxOfOrNull { vector.cosine(it) }?.let { fileId to it } }
      .sortedByDescending { it.second }
      .take(limit)
      .map { it.first }

  /**
   * A fixed ten minutes between cleanups.
   */
  fun getCleanupInterval(): Duration = 10.minutes

  /** Drops the removed rows for good and rewrites the file with the rest. */
  @Synchronized
  fun performPeriodicCleanup() {
    // Removed entries go for good before the rewrite, because rewrite writes every entry as a live
    // PUT.
    entries.values.removeIf { it.removed }
    rewrite()
  }

  @Synchronized
  fun clearAll() {
    entries.clear()
    rewrite()
  }

  private fun rewrite() {
    // The log is closed first, so its buffered records are written out.
    log.close()
    // The new contents go to a sibling file, renamed over the log once complete.
    val temp = File(file.path + ".tmp")
    DataOutputStream(temp.outputStream().buffered()).use { out -> entries.forEach { (id, e) -> write(PUT, id, e.vectors, out) } }
    temp.renameTo(file)
    // Later changes append to the rewritten file.
    log = open(append = true)
  }

  /**
   * Closing also flushes any buffered bytes.
   */
  @Synchronized
  override fun dispose() = log.close()

  companion object {
    // Op codes are the first byte of each record on disk, so changing them breaks reading existing
    // files.
    private const val PUT = 1
    private const val REMOVE = 2
    private const val RECOVER = 3

    /** Opens or creates the database at [path]; it closes when [parent] is disposed. */
    fun create(path: String, parent: Disposable): LocalVectorDBClient =
      LocalVectorDBClient(File(path).also { it.parentFile.mkdirs() }).also { Disposer.register(parent, it) }
  }
}
