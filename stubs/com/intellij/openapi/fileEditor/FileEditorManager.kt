// Stand-in for the IDE's FileEditorManager: the project's open editors, the last opened one selected.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

class FileEditorManager private constructor(private val project: Project) {
  private val editors = LinkedHashMap<VirtualFile, Editor>()

  val selectedTextEditor: Editor?
    @Synchronized get() = editors.values.lastOrNull()

  val openFiles: Array<VirtualFile>
    @Synchronized get() = editors.keys.toTypedArray()

  /** Opens [file] in an editor, or selects its open one. */
  @Synchronized
  fun openTextEditor(file: VirtualFile): Editor? {
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return null
    val editor = editors.remove(file) ?: EditorImpl(document, project, file)
    editors[file] = editor
    return editor
  }

  fun openFile(file: VirtualFile, focusEditor: Boolean) {
    openTextEditor(file)
  }

  @Synchronized
  fun closeFile(file: VirtualFile) {
    editors.remove(file)
  }

  companion object {
    private val instances = ConcurrentHashMap<Project, FileEditorManager>()

    fun getInstance(project: Project): FileEditorManager = instances.getOrPut(project) { FileEditorManager(project) }
  }
}
