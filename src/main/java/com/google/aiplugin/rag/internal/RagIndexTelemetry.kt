/*
 * Writes index errors and metrics to one shared logger: errors at warn level, metrics as one info
 * line.
 */
package com.google.aiplugin.rag.internal

import com.intellij.openapi.diagnostic.Logger

private val logger = Logger.getInstance("com.google.aiplugin.rag.internal.RagIndexTelemetry")

/** Logs an indexing error; [indexer] is only named, as it may not be fully built yet. */
fun reportRagIndexError(message: String, throwable: Throwable? = null, indexer: RagIndexer? = null) {
  // Without an indexer the message stands alone; with one, "Load failed" becomes "Load failed (X)"
  // for an indexer class X.
  logger.warn(listOfNotNull(message, indexer?.let { "(${it::class.java.simpleName})" }).joinToString(" "), throwable)
}

/** Logs the counts of indexed files and the average indexing time per file. */
fun reportRagIndexMetrics(files: Int, ktFiles: Int, javaFiles: Int, generatedFiles: Int, averageMsPerFile: Long) {
  logger.info("Indexed $files files ($ktFiles Kotlin, $javaFiles Java, $generatedFiles generated), $averageMsPerFile ms per file")
}
