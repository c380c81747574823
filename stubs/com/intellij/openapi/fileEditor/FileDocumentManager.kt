// Stand-in for the IDE's FileDocumentManager: one document per file, read from disk, written back when saved.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.DocumentImpl
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager private constructor() {
  private val documents = ConcurrentHashMap<VirtualFile, Document>()
  private val saved = ConcurrentHashMap<Document, Long>()

  fun getDocument(file: VirtualFile): Document? {
    if (file.isDirectory || !file.exists()) return null
    // The file is read as UTF-8 with its line separators kept, while the IDE uses the file's
    // charset and turns line separators into a bare newline.
    return documents.computeIfAbsent(file) { DocumentImpl(File(it.path).readText()).also { d -> saved[d] = d.modificationStamp } }
  }

  fun getCachedDocument(file: VirtualFile): Document? = documents[file]

  fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

  fun isDocumentUnsaved(document: Document) = saved[document] != document.modificationStamp

  fun saveDocument(document: Document) {
    val file = getFile(document) ?: return
    if (isDocumentUnsaved(document)) {
      File(file.path).writeText(document.text)
      saved[document] = document.modificationStamp
    }
  }

  fun saveAllDocuments() = documents.values.forEach(::saveDocument)

  companion object {
    private val instance = FileDocumentManager()

    fun getInstance() = instance
  }
}
