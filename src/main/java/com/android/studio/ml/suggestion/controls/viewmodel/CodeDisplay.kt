/*
 * Turns a diff chunk into the rows and snippets the controls display. A single-line chunk becomes
 * up to four styled snippets around the changed middle. A multi-line chunk becomes one row per
 * line of the original or new text, padded with the untouched text before it on its first line and
 * after it on its last line, read from the chunk's document.
 */
package com.android.studio.ml.suggestion.controls.viewmodel

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Whether a piece of code is the original text, the suggested text, or unchanged. */
enum class DiffStyle { Original, New, None }

/** A piece of code shown in a suggestion. */
data class CodeDisplaySnippet(val text: String, val diffStyle: DiffStyle)

/** One line of code shown in a suggestion. */
data class CodeDisplayRow(val snippets: List<CodeDisplaySnippet>)

/** The start both texts of the chunk share, the removed text, the added text and the end both share. */
fun createHighlightedSnippetsForSingleLineChunk(chunk: AnchoredDiffChunk, project: Project, file: VirtualFile): List<CodeDisplaySnippet> {
  val old = chunk.originalContent
  val new = chunk.newContent
  val prefix = old.commonPrefixWith(new).length
  /**
   * Clamping keeps the prefix and suffix from overlapping. Old "aa" and new "aaa" share a
   * 2-character prefix and a 2-character suffix, but the suffix shrinks to 0, so the snippets are
   * "aa" unchanged and "a" new.
   */
  val suffix = minOf(old.commonSuffixWith(new).length, old.length - prefix, new.length - prefix)
  /**
   * For old "foo(a)" and new "foo(b)" this gives "foo(", then "a" as original, "b" as new, and
   * ")". Empty pieces are dropped.
   */
  return listOf(
    CodeDisplaySnippet(old.substring(0, prefix), DiffStyle.None),
    CodeDisplaySnippet(old.substring(prefix, old.length - suffix), DiffStyle.Original),
    CodeDisplaySnippet(new.substring(prefix, new.length - suffix), DiffStyle.New),
    CodeDisplaySnippet(old.substring(old.length - suffix), DiffStyle.None),
  ).filter { it.text.isNotEmpty() }
}

/** The whole lines the chunk changes, as they are. */
fun createHighlightedRowsOriginalLines(chunk: AnchoredDiffChunk, project: Project, file: VirtualFile): List<CodeDisplayRow> =
  chunk.rows(chunk.originalContent, DiffStyle.Original)

/** The whole lines the chunk changes, as they would be. */
fun createHighlightedRowsNewLines(chunk: AnchoredDiffChunk, project: Project, file: VirtualFile): List<CodeDisplayRow> =
  chunk.rows(chunk.newContent, DiffStyle.New)

private fun AnchoredDiffChunk.rows(content: String, style: DiffStyle): List<CodeDisplayRow> {
  val (before, after) = surroundingLineText()
  // For the line "val x = 1" with a chunk covering only "1" and new content "2\n3", the new rows
  // are "val x = 2" and "3".
  return (before + content + after).lines().map { CodeDisplayRow(listOf(CodeDisplaySnippet(it, style))) }
}

/** The text of the chunk's lines before its start and after its end. */
private fun AnchoredDiffChunk.surroundingLineText(): Pair<String, String> {
  val document = rangeMarker.document
  val text = document.charsSequence
  val start = document.getLineStartOffset(document.getLineNumber(rangeMarker.startOffset))
  val end = document.getLineEndOffset(document.getLineNumber(rangeMarker.endOffset))
  return text.substring(start, rangeMarker.startOffset) to text.substring(rangeMarker.endOffset, end)
}
