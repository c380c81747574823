// Stand-in for the IDE's documents: text with line math, change listeners and range markers that move with edits.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import java.util.concurrent.CopyOnWriteArrayList

abstract class RangeMarker {
  abstract val document: Document
  abstract fun getStartOffset(): Int
  abstract fun getEndOffset(): Int
  abstract val isValid: Boolean

  val startOffset: Int
    @JvmName("startOffsetValue") get() = getStartOffset()
  val endOffset: Int
    @JvmName("endOffsetValue") get() = getEndOffset()

  fun getTextRange() = TextRange(startOffset, endOffset)

  val textRange: TextRange
    @JvmName("textRangeValue") get() = getTextRange()

  abstract fun dispose()
}

interface Document {
  val text: String
  val charsSequence: CharSequence
    get() = text
  val immutableCharSequence: CharSequence
    get() = text
  val textLength: Int
    get() = text.length
  val lineCount: Int
  val modificationStamp: Long

  fun getText(range: TextRange): String = text.substring(range.startOffset, range.endOffset)
  fun getLineNumber(offset: Int): Int
  fun getLineStartOffset(line: Int): Int
  fun getLineEndOffset(line: Int): Int
  fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)
  fun deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")
  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)
  fun setText(text: CharSequence) = replaceString(0, textLength, text)
  fun addDocumentListener(listener: DocumentListener)
  fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
    addDocumentListener(listener)
    Disposer.register(parentDisposable) { removeDocumentListener(listener) }
  }
  fun removeDocumentListener(listener: DocumentListener)
  fun createRangeMarker(startOffset: Int, endOffset: Int): RangeMarker
  fun createRangeMarker(range: TextRange) = createRangeMarker(range.startOffset, range.endOffset)
}

/**
 * Text containing carriage returns is stored as is in this stub, while the IDE's DocumentImpl
 * rejects line separators other than a bare newline.
 */
class DocumentImpl(text: CharSequence) : Document {
  private val buffer = StringBuilder(text)
  private val listeners = CopyOnWriteArrayList<DocumentListener>()
  private val markers = CopyOnWriteArrayList<Marker>()
  override var modificationStamp = 0L
    private set

  override val text: String
    get() = buffer.toString()
  override val textLength: Int
    get() = buffer.length
  /** The offset at which each line starts, worked out again after a change. */
  @Volatile
  private var lineStarts: IntArray? = null

  private fun lineStarts(): IntArray =
    lineStarts ?: (listOf(0) + buffer.indices.filter { buffer[it] == '\n' }.map { it + 1 }).toIntArray().also { lineStarts = it }

  override val lineCount: Int
    get() = lineStarts().size

  override fun getLineNumber(offset: Int): Int = java.util.Arrays.binarySearch(lineStarts(), offset.coerceAtLeast(0)).let { if (it >= 0) it else -it - 2 }

  override fun getLineStartOffset(line: Int): Int = lineStarts()[line]

  override fun getLineEndOffset(line: Int): Int =
    buffer.indexOf("\n", getLineStartOffset(line)).let { if (it < 0) buffer.length else it }

  /**
   * No write action or command is required here, while the IDE's DocumentImpl asserts write access
   * before any change.
   */
  override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    val event = DocumentEvent(this, startOffset, buffer.substring(startOffset, endOffset), s.toString())
    listeners.forEach { it.beforeDocumentChange(event) }
    buffer.replace(startOffset, endOffset, s.toString())
    lineStarts = null
    modificationStamp++
    markers.forEach { it.update(event) }
    listeners.forEach { it.documentChanged(event) }
  }

  override fun addDocumentListener(listener: DocumentListener) {
    listeners.add(listener)
  }

  override fun removeDocumentListener(listener: DocumentListener) {
    listeners.remove(listener)
  }

  override fun createRangeMarker(startOffset: Int, endOffset: Int): RangeMarker = Marker(startOffset, endOffset).also { markers.add(it) }

  private inner class Marker(var start: Int, var end: Int) : RangeMarker() {
    override fun getStartOffset() = start
    override fun getEndOffset() = end
    override val document: Document
      get() = this@DocumentImpl
    override var isValid = true

    /** Offsets after the change shift; a change that covers the whole marker invalidates it. */
    fun update(event: DocumentEvent) {
      val end = event.offset + event.oldLength
      val delta = event.newLength - event.oldLength
      when {
        end <= start && !(event.oldLength == 0 && event.offset == start && start == this.end) -> {
          start += delta; this.end += delta
        }
        event.offset >= this.end -> {}
        event.offset <= start && end >= this.end && event.oldLength > 0 -> isValid = false
        else -> this.end = maxOf(start, this.end + delta)
      }
    }

    override fun dispose() {
      isValid = false
      markers.remove(this)
    }
  }
}
