// Stand-in for the IDE's FileDocumentManager.
package com.intellij.openapi.fileEditor

class FileDocumentManager private constructor() {
  /** Writes edited documents to their files; documents here are written as they are edited, so none waits. */
  fun saveAllDocuments() {}

  companion object {
    private val instance = FileDocumentManager()

    fun getInstance() = instance
  }
}
