/*
 * Reference-counts Lucene writers by folder path. The first getIndexWriter for a path opens the
 * folder and writer, and later calls reuse them and raise the count. Each release lowers the
 * count, and both methods are synchronized, so the map and counts change together.
 */
package com.google.aiplugin.rag.lucene

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path
import org.apache.lucene.index.IndexWriter
import org.apache.lucene.index.IndexWriterConfig
import org.apache.lucene.store.FSDirectory
import org.apache.lucene.store.LockObtainFailedException

/**
 * Shares one [IndexWriter] per index folder among its users. A stale `write.lock` left by a process that ended
 * without closing its writer is removed; the last [releaseIndexWriter] closes the writer and its folder.
 */
@Service
class LuceneIndexWriterManagerService {
  private class Shared(val writer: IndexWriter, val directory: FSDirectory, var users: Int)

  private val writers = HashMap<Path, Shared>()
  private val logger = Logger.getInstance(LuceneIndexWriterManagerService::class.java)

  @Synchronized
  fun getIndexWriter(directory: Path, config: IndexWriterConfig): IndexWriter {
    /**
     * A later caller's config is not applied; the shared writer keeps the first caller's config.
     */
    writers[directory]?.let {
      it.users++
      return it.writer
    }
    val fsDir = FSDirectory.open(directory)
    val writer = try {
      IndexWriter(fsDir, config)
    } catch (e: LockObtainFailedException) {
      logger.warn("Removing the stale write.lock of $directory: ${e.message}")
      // There is one retry only: if the lock is still held, the exception reaches the caller and
      // no entry is stored.
      Files.deleteIfExists(directory.resolve(IndexWriter.WRITE_LOCK_NAME))
      IndexWriter(fsDir, config)
    }
    writers[directory] = Shared(writer, fsDir, 1)
    return writer
  }

  @Synchronized
  fun releaseIndexWriter(directory: Path, writer: IndexWriter) {
    // A release for an unknown path, or with a writer not held for it, does nothing.
    val shared = writers[directory]?.takeIf { it.writer === writer } ?: return
    if (--shared.users > 0) return
    writers.remove(directory)
    writer.close()
    shared.directory.close()
  }

  companion object {
    fun getInstance(): LuceneIndexWriterManagerService = service()
  }
}
