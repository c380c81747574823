// Stand-in for the next-edit prediction model: from the document and the user's recent edits it proposes the
// follow-up edits, as deltas on the document: a renamed identifier is renamed at its other occurrences, and a line
// typed into an empty line that holds a number continues, counting up, into the empty lines after it (into two new
// lines when none follows).
package com.intellij.idea

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object NextEditModel {
  private class Delta(val offset: Int, val before: String, val after: String)

  fun answer(body: ByteArray): ModelServer.Reply {
    val request = Json.parseToJsonElement(body.decodeToString()).jsonObject
    val text = request.getValue("text").jsonPrimitive.content
    val history = request.getValue("history").jsonArray.map { it.jsonObject }
      .map { Delta(it.getValue("offset").jsonPrimitive.int, it.getValue("oldText").jsonPrimitive.content, it.getValue("newText").jsonPrimitive.content) }
    val original = undoLastBurst(text, history)
    val deltas = (renames(original, text) + continuedLines(original, text)).sortedBy { it.offset }
    val answer = buildJsonObject {
      put("deltas", buildJsonArray {
        deltas.forEach { delta ->
          val line = text.substring(0, delta.offset).count { it == '\n' }
          add(buildJsonObject {
            put("line", line + 1)
            put("offset", delta.offset - (text.lastIndexOf('\n', delta.offset - 1) + 1))
            put("before", delta.before)
            put("after", delta.after)
          })
        }
      })
    }
    return ModelServer.Reply("application/json", answer.toString().toByteArray())
  }

  /** The text before the last run of edits that touch each other (typing in one place). */
  private fun undoLastBurst(text: String, history: List<Delta>): String {
    var current = text
    var region: IntRange? = null
    for (edit in history.asReversed()) {
      val end = edit.offset + edit.after.length
      if (region != null && (end < region.first || edit.offset > region.last)) break
      current = current.substring(0, edit.offset) + edit.before + current.substring(end)
      val last = region?.last?.let { if (it >= end) it + edit.before.length - edit.after.length else it } ?: 0
      region = minOf(region?.first ?: edit.offset, edit.offset)..maxOf(last, edit.offset + edit.before.length)
    }
    return current
  }

  /** Where [original] and [text] differ: the start and the two ends. */
  private fun difference(original: String, text: String): Triple<Int, Int, Int>? {
    if (original == text) return null
    val prefix = original.commonPrefixWith(text).length
    val suffix = minOf(original.substring(prefix).commonSuffixWith(text.substring(prefix)).length, original.length - prefix, text.length - prefix)
    return Triple(prefix, original.length - suffix, text.length - suffix)
  }

  private fun renames(original: String, text: String): List<Delta> {
    val (start0, originalEnd0, textEnd0) = difference(original, text) ?: return emptyList()
    var start = start0
    while (start > 0 && text[start - 1].isJavaIdentifierPart()) start--
    val tail = text.substring(textEnd0).takeWhile { it.isJavaIdentifierPart() }.length
    val oldName = original.substring(start, originalEnd0 + tail)
    val newName = text.substring(start, textEnd0 + tail)
    if (!oldName.isIdentifier() || !newName.isIdentifier() || oldName == newName) return emptyList()
    val prefix = oldName.commonPrefixWith(newName).length
    val suffix = minOf(oldName.commonSuffixWith(newName).length, oldName.length - prefix, newName.length - prefix)
    return Regex("\\b${Regex.escape(oldName)}\\b").findAll(text).map {
      Delta(it.range.first + prefix, oldName.substring(prefix, oldName.length - suffix), newName.substring(prefix, newName.length - suffix))
    }.toList()
  }

  private fun continuedLines(original: String, text: String): List<Delta> {
    val (start, _, textEnd) = difference(original, text) ?: return emptyList()
    val lines = text.lines()
    val lineIndex = text.substring(0, start).count { it == '\n' }
    if (text.substring(start, textEnd).contains('\n') || original.lines().getOrNull(lineIndex)?.isNotBlank() != false) return emptyList()
    val typed = lines[lineIndex]
    val number = Regex("\\d+").find(typed) ?: return emptyList()
    var offset = text.substring(0, start).lastIndexOf('\n') + 1 + typed.length + 1
    fun next(i: Int) = typed.replaceRange(number.range, (number.value.toLong() + i + 1).toString())
    val empty = (lineIndex + 1 until lines.size).takeWhile { lines[it].isEmpty() }.take(10)
    if (empty.isEmpty()) return listOf(Delta(offset - 1, "", "\n${next(0)}\n${next(1)}"))
    return empty.mapIndexed { i, line -> Delta(offset, "", next(i)).also { offset += lines[line].length + 1 } }
  }

  private fun String.isIdentifier() = isNotEmpty() && first().isJavaIdentifierStart() && all { it.isJavaIdentifierPart() }
}
