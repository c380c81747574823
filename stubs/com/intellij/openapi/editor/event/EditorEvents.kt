// Stand-in for the IDE's caret and visible-area events and listeners.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Editor
import java.awt.Rectangle

class CaretEvent(val editor: Editor)

interface CaretListener {
  fun caretPositionChanged(event: CaretEvent) {}
}

class VisibleAreaEvent(val editor: Editor, val newRectangle: Rectangle)

fun interface VisibleAreaListener {
  fun visibleAreaChanged(event: VisibleAreaEvent)
}
