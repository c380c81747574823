/*
 * Small helpers shared by the suggestion controls: editor geometry, a check that a group of
 * controls share one editor, shortcut text for hints, and Compose panels hosted in Swing.
 * uniqueEditor throws IllegalArgumentException when the list is empty or the controls span two
 * editors.
 */
package com.android.studio.ml.suggestion.controls

import androidx.compose.runtime.Composable
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.platform.LocalDensity
import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.keymap.KeymapUtil
import java.awt.Color
import java.awt.Rectangle
import javax.swing.JComponent

/** A fully transparent colour. */
val TRANSPARENT = Color(0, 0, 0, 0)

/** The part of the editor's content shown, in content coordinates (this editor shows no sticky lines over it). */
fun Editor.visibleAreaWithoutStickyLines(): Rectangle = scrollingModel.visibleArea

/**
 * The extension and this plain function would both compile to a static method taking an Editor, so
 * this one needs its own JVM name.
 */
@JvmName("visibleAreaWithoutStickyLinesOf")
fun visibleAreaWithoutStickyLines(editor: Editor): Rectangle = editor.visibleAreaWithoutStickyLines()

/** The one editor all [children] are in. */
fun uniqueEditor(children: List<EditorSuggestionControl>): Editor =
  requireNotNull(children.map { it.editor }.distinct().singleOrNull()) { "The controls must share one editor." }

/**
 * Returns a short text for this shortcut to be shown in the balloon, or "Click here" if there is no
 * shortcut.
 */
fun Shortcut?.asString(): String {
  if (this == null) {
    return "Click here"
  }
  // Matches the shortcut's toString form for the common keys. For example, "[shift pressed
  // RIGHT]" becomes "Shift →". Every other key falls back to the keymap's own text.
  return when (this.toString()) {
    "[pressed TAB]" -> "Tab"
    "[pressed ENTER]" -> "Enter"
    "[shift pressed RIGHT]" -> "Shift \u2192"
    else -> {
      KeymapUtil.getShortcutText(this)
    }
  }
}

/** A Compose panel with [config] applied at once, showing [content]. */
fun SuggestionComposePanel(config: ComposePanel.() -> Unit, content: @Composable () -> Unit): JComponent =
  ComposePanel().apply {
    // config runs before setContent, so the panel settings are already in place when the content
    // is first set.
    config()
    setContent(content)
  }

/** The "Tab to complete" hint, as high as the editor's lines. */
fun createTabToCompleteComponent(editor: Editor): JComponent =
  createNaturalSizeComposePanel { TabToCompleteHint(with(LocalDensity.current) { editor.lineHeight.toDp() }) }
