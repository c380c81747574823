// Stand-in for the IDE's FileEditorManager: the project's open editors (Swing editors, shown in a window by the
// start), the last opened one selected; selection changes are published on the project's message bus.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.GraphicsEnvironment
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import javax.swing.ImageIcon
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.SwingUtilities

class FileEditorManager private constructor(private val project: Project) {
  private val editors = LinkedHashMap<VirtualFile, Editor>()

  val selectedTextEditor: Editor?
    @Synchronized get() = editors.values.lastOrNull()

  val openFiles: Array<VirtualFile>
    @Synchronized get() = editors.keys.toTypedArray()

  /** Opens [file] in an editor, or selects its open one. */
  fun openTextEditor(file: VirtualFile): Editor? {
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return null
    val (old, editor) = synchronized(this) {
      val old = editors.keys.lastOrNull()
      old to (editors.remove(file) ?: EditorImpl(document, project, file)).also { editors[file] = it }
    }
    // Only selectionChanged is published, and FileEditorManagerListener.fileOpened never is,
    // unlike in the IDE.
    if (old != file) project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).selectionChanged(FileEditorManagerEvent(this, old, file))
    return editor
  }

  /** Opens [file]; where there is a display, an image file is also shown as a picture in a window. */
  fun openFile(file: VirtualFile, focusEditor: Boolean) {
    openTextEditor(file)
    if (GraphicsEnvironment.isHeadless()) return
    ImageIO.read(File(file.path))?.let { image ->
      SwingUtilities.invokeLater { JFrame(file.name).apply { add(JLabel(ImageIcon(image))); pack(); isVisible = true } }
    }
  }

  fun closeFile(file: VirtualFile) {
    val (editor, new) = synchronized(this) { editors.remove(file) to editors.keys.lastOrNull() }
    (editor as? EditorImpl)?.let { com.intellij.openapi.util.Disposer.dispose(it) }
    // Only selectionChanged is published, and fileClosed never is, unlike in the IDE.
    if (editor != null) project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).selectionChanged(FileEditorManagerEvent(this, file, new))
  }

  companion object {
    private val instances = ConcurrentHashMap<Project, FileEditorManager>()

    fun getInstance(project: Project): FileEditorManager = instances.getOrPut(project) { FileEditorManager(project) }
  }
}
