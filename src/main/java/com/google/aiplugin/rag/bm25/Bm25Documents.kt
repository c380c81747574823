/*
 * Turns one file into the Lucene documents of the BM25 index. Text files are split into 15-line
 * chunks, each a child document with searchable content and a stored snippet; a last document
 * carries the file's id, path and searchable name. A file without an id gives no documents.
 */
package com.google.aiplugin.rag.bm25

import com.google.aiplugin.rag.internal.id
import com.google.aiplugin.rag.lucene.FILE_ID_FIELD
import com.intellij.util.indexing.FileContent
import org.apache.lucene.document.Document
import org.apache.lucene.document.Field
import org.apache.lucene.document.StoredField
import org.apache.lucene.document.StringField
import org.apache.lucene.document.TextField

/** The analysed text of a chunk of a file. */
const val CONTENT_FIELD: String = "content"
/** The analysed name of a file, on the file's own document only. */
const val FILE_NAME_FIELD: String = "fileName"
/**
 * The path is stored on every document, so any hit maps back to its file without a lookup of the
 * parent.
 */
const val PATH_FIELD: String = "path"
/**
 * The raw chunk is stored so that search results can show matching text.
 */
const val SNIPPET_FIELD: String = "snippet"

/**
 * Lines per chunk; a 40-line file gives chunks of 15, 15 and 10 lines.
 */
private const val CHUNK_LINES = 15

/**
 * The documents of one file, as one block: a child per chunk of [CHUNK_LINES] lines of text when [indexableFile] and
 * the file is text, then the file's own document (its path and name), which is last and so the block's parent.
 */
fun FileContent.toBm25Documents(indexableFile: Boolean): List<Document> {
  // A file with no id yields nothing, not even its file document.
  val fileId = file.id()?.toString() ?: return emptyList()
  // Binary files, and files not marked indexable, get only the file document.
  val chunks = if (indexableFile && !fileType.isBinary) contentAsText.lines().chunked(CHUNK_LINES) { it.joinToString("\n") } else emptyList()
  // Blank chunks are dropped, so a file of whitespace lines has only its file document.
  val children = chunks.filter { it.isNotBlank() }.map { chunk ->
    Document().apply {
      // Children index the file id without storing it, so the id of a chunk hit can be matched
      // exactly but not read back.
      add(StringField(FILE_ID_FIELD, fileId, Field.Store.NO))
      add(StoredField(PATH_FIELD, file.path))
      add(TextField(CONTENT_FIELD, chunk, Field.Store.NO))
      add(StoredField(SNIPPET_FIELD, chunk))
    }
  }
  val parent = Document().apply {
    // Only the file document stores the id.
    add(StringField(FILE_ID_FIELD, fileId, Field.Store.YES))
    add(StoredField(PATH_FIELD, file.path))
    add(TextField(FILE_NAME_FIELD, file.name, Field.Store.NO))
  }
  return children + listOf(parent)
}
