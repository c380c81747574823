// Stand-in for the IDE's TextRange.
package com.intellij.openapi.util

/**
 * Nothing checks that startOffset is at most endOffset, which the IDE's TextRange asserts.
 */
data class TextRange(val startOffset: Int, val endOffset: Int) {
  val length: Int
    get() = endOffset - startOffset

  val isEmpty: Boolean
    get() = startOffset == endOffset

  fun substring(text: String) = text.substring(startOffset, endOffset)

  fun contains(offset: Int) = offset in startOffset until endOffset

  companion object {
    fun create(startOffset: Int, endOffset: Int) = TextRange(startOffset, endOffset)
  }
}
