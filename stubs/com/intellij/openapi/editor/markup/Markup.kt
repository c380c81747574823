// Stand-in for the IDE's editor markup: range highlighters with text attributes and gutter icons.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import java.awt.Color
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

class TextAttributes(foregroundColor: Color? = null, backgroundColor: Color? = null) {
  @get:JvmName("foreground")
  val foregroundColor: Color? = foregroundColor
  @get:JvmName("background")
  val backgroundColor: Color? = backgroundColor

  fun getForegroundColor() = foregroundColor

  fun getBackgroundColor() = backgroundColor
}

enum class HighlighterTargetArea { EXACT_RANGE, LINES_IN_RANGE }

abstract class GutterIconRenderer {
  enum class Alignment { LEFT, CENTER, RIGHT }

  abstract fun getIcon(): Icon

  open fun getClickAction(): AnAction? = null

  open fun getAlignment() = Alignment.CENTER
}

class RangeHighlighter internal constructor(
  private val marker: RangeMarker,
  private val changed: () -> Unit,
) {
  val startOffset: Int
    get() = marker.startOffset
  var gutterIconRenderer: GutterIconRenderer? = null
    set(value) {
      field = value
      changed()
    }

  internal fun dispose() = marker.dispose()
}

class MarkupModel(private val document: Document, private val changed: () -> Unit) {
  private val highlighters = CopyOnWriteArrayList<RangeHighlighter>()

  val allHighlighters: List<RangeHighlighter>
    get() = highlighters.toList()

  /**
   * The layer, attributes and area are stored nowhere, so no text is coloured, unlike in the IDE.
   */
  fun addRangeHighlighter(startOffset: Int, endOffset: Int, layer: Int, attributes: TextAttributes?, area: HighlighterTargetArea) =
    RangeHighlighter(document.createRangeMarker(startOffset, endOffset), changed).also {
      highlighters.add(it)
      changed()
    }

  fun removeHighlighter(highlighter: RangeHighlighter) {
    highlighters.remove(highlighter)
    highlighter.dispose()
    changed()
  }
}
