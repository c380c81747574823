// Stand-in for the IDE's document change events and listeners.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document

class DocumentEvent(val document: Document, val offset: Int, val oldFragment: CharSequence, val newFragment: CharSequence) {
  val oldLength: Int
    get() = oldFragment.length
  val newLength: Int
    get() = newFragment.length
}

interface DocumentListener {
  fun beforeDocumentChange(event: DocumentEvent) {}

  fun documentChanged(event: DocumentEvent) {}

  fun bulkUpdateStarting(document: Document) {}
}

interface BulkAwareDocumentListener : DocumentListener {
  /** Told once after each change. */
  interface Simple : BulkAwareDocumentListener {
    fun afterDocumentChange(document: Document) {}

    /**
     * Runs on every change; IntelliJ instead runs it once when a bulk update ends.
     */
    override fun documentChanged(event: DocumentEvent) = afterDocumentChange(event.document)
  }
}
