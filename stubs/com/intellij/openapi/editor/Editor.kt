// Stand-in for the IDE's text editor: a document shown for a file of a project.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface Editor {
  val document: Document
  val project: Project?
  val virtualFile: VirtualFile?
}

class EditorImpl(override val document: Document, override val project: Project?, override val virtualFile: VirtualFile?) : Editor
