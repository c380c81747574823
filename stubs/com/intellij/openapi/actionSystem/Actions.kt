// Stand-in for the IDE's actions: actions and their events, data keys and contexts, and the action manager that
// creates the actions plugin.xml declares (`<action id class>` with `<keyboard-shortcut first-keystroke>`).
package com.intellij.openapi.actionSystem

import com.intellij.openapi.components.PluginDescriptor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import org.w3c.dom.Element
import java.awt.event.InputEvent
import java.util.concurrent.ConcurrentHashMap
import javax.swing.KeyStroke

enum class ActionUpdateThread { EDT, BGT }

enum class ActionUiKind { NONE, TOOLBAR, POPUP }

abstract class AnAction {
  open fun update(e: AnActionEvent) {}

  abstract fun actionPerformed(e: AnActionEvent)

  open fun getActionUpdateThread() = ActionUpdateThread.BGT
}

class Presentation {
  var isEnabled = true
}

class DataKey<T> private constructor(val name: String) {
  companion object {
    fun <T> create(name: String) = DataKey<T>(name)
  }
}

object CommonDataKeys {
  val EDITOR: DataKey<Editor> = DataKey.create("editor")
  val PROJECT: DataKey<Project> = DataKey.create("project")
}

interface DataContext {
  fun <T> getData(key: DataKey<T>): T?
}

class AnActionEvent(
  val dataContext: DataContext,
  val presentation: Presentation,
  val place: String,
  val uiKind: ActionUiKind,
  val inputEvent: InputEvent?,
) {
  val project: Project?
    get() = getData(CommonDataKeys.PROJECT)

  fun <T> getData(key: DataKey<T>): T? = dataContext.getData(key)

  companion object {
    fun createEvent(context: DataContext, presentation: Presentation?, place: String, uiKind: ActionUiKind, event: InputEvent?) =
      AnActionEvent(context, presentation ?: Presentation(), place, uiKind, event)
  }
}

abstract class Shortcut

class KeyboardShortcut(val firstKeyStroke: KeyStroke) : Shortcut() {
  override fun toString() = "[$firstKeyStroke]"
}

class ActionManager private constructor() {
  private val declared: List<Element> = PluginDescriptor.elements.filter { it.tagName == "action" }
  private val actions = ConcurrentHashMap<String, AnAction>()

  fun getAction(id: String): AnAction? {
    val element = declared.firstOrNull { it.getAttribute("id") == id } ?: return null
    return actions.computeIfAbsent(id) { PluginDescriptor.instantiate(element.getAttribute("class"), null) as AnAction }
  }

  /**
   * Shortcuts come only from the keyboard-shortcut elements in plugin.xml, unlike the IDE, where
   * they come from the active keymap, which the user can change.
   */
  fun getShortcuts(id: String): List<KeyboardShortcut> = declared.filter { it.getAttribute("id") == id }.flatMap { action ->
    action.getElementsByTagName("keyboard-shortcut").let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }
      .map { KeyboardShortcut(KeyStroke.getKeyStroke(it.getAttribute("first-keystroke"))) }
  }

  /** The action whose shortcut is [keyStroke]. */
  fun actionFor(keyStroke: KeyStroke): AnAction? =
    declared.map { it.getAttribute("id") }.firstOrNull { id -> getShortcuts(id).any { it.firstKeyStroke == keyStroke } }?.let(::getAction)

  companion object {
    private val shared by lazy { ActionManager() }

    fun getInstance() = shared
  }
}
