// Stand-in for the IDE's file editor events: the selected file changed.
package com.intellij.openapi.fileEditor

import com.intellij.util.messages.Topic
import com.intellij.openapi.vfs.VirtualFile

class FileEditorManagerEvent(val manager: FileEditorManager, val oldFile: VirtualFile?, val newFile: VirtualFile?)

interface FileEditorManagerListener {
  fun selectionChanged(event: FileEditorManagerEvent) {}

  companion object {
    val FILE_EDITOR_MANAGER = Topic(FileEditorManagerListener::class.java)
  }
}
