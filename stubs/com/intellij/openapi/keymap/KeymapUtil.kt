// Stand-in for the IDE's KeymapUtil: the shortcuts plugin.xml binds, and their text.
package com.intellij.openapi.keymap

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.Shortcut
import java.awt.event.InputEvent
import java.awt.event.KeyEvent

object KeymapUtil {
  fun getPrimaryShortcut(actionId: String): Shortcut? = ActionManager.getInstance().getShortcuts(actionId).firstOrNull()

  fun getShortcutText(shortcut: Shortcut): String {
    // This handles only keyboard shortcuts and only their first keystroke, where the IDE also
    // formats mouse shortcuts and two-stroke ones.
    val stroke = (shortcut as KeyboardShortcut).firstKeyStroke
    val modifiers = InputEvent.getModifiersExText(stroke.modifiers)
    return (if (modifiers.isEmpty()) "" else "$modifiers+") + KeyEvent.getKeyText(stroke.keyCode)
  }
}
