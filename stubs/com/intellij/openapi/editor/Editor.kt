// Stand-in for the IDE's text editor: a document shown for a file of a project, with its caret, scrolling, inlays,
// markup and folding (EditorImpl is the Swing editor).
package com.intellij.openapi.editor

import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Point
import javax.swing.JComponent

data class LogicalPosition(val line: Int, val column: Int)

/** Where scrolling puts a position: in the middle of the visible area. */
enum class ScrollType { CENTER }

abstract class Editor {
  abstract val document: Document
  abstract val project: Project?
  abstract val virtualFile: VirtualFile?
  abstract val caretModel: CaretModel
  abstract val scrollingModel: ScrollingModel
  abstract val inlayModel: InlayModel
  abstract val markupModel: MarkupModel
  abstract val foldingModel: FoldingModel
  abstract val contentComponent: JComponent

  abstract fun getLineHeight(): Int

  val lineHeight: Int
    @JvmName("lineHeightValue") get() = getLineHeight()

  abstract fun offsetToXY(offset: Int): Point

  /**
   * The column here is the character count from the line start, so a tab counts as one column,
   * while the IDE counts a tab as reaching the next tab stop.
   */
  fun offsetToLogicalPosition(offset: Int): LogicalPosition {
    val line = document.getLineNumber(offset)
    return LogicalPosition(line, offset - document.getLineStartOffset(line))
  }

  fun logicalPositionToOffset(position: LogicalPosition): Int {
    if (position.line >= document.lineCount) return document.textLength
    val start = document.getLineStartOffset(position.line)
    return minOf(start + position.column, document.getLineEndOffset(position.line))
  }

  fun logicalPositionToXY(position: LogicalPosition): Point = offsetToXY(logicalPositionToOffset(position))
}
