/*
 * Chunks text files for embedding by packing whole lines greedily, yielding lazily.
 */
package com.google.aiplugin.rag.processing

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.indexing.FileContent

/** Splits files into the texts that are embedded: runs of whole lines of about [CHUNK_LENGTH] characters. */
@Service
class FileProcessor {
  /** The texts of [fileContent]; none for a binary file. */
  fun getIndexableTexts(fileContent: FileContent): Sequence<CharSequence> {
    if (fileContent.fileType.isBinary) return emptySequence()
    val lines = fileContent.contentAsText.lines()
    return sequence {
      val chunk = StringBuilder()
      for (line in lines) {
        // A chunk closes before a line that would push it past the limit. For example, at 1400
        // characters a 200-character line starts a new chunk, while a single line longer than 1500
        // still forms one oversized chunk.
        if (chunk.isNotEmpty() && chunk.length + line.length > CHUNK_LENGTH) {
          yield(chunk.toString())
          chunk.clear()
        }
        chunk.append(line).append('\n')
      }
      if (chunk.isNotEmpty()) yield(chunk.toString())
    }
  }

  companion object {
    const val CHUNK_LENGTH = 1500

    fun getInstance(): FileProcessor = service()
  }
}
