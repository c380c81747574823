// Stand-in for the IDE's project roots: the project folder is the one content root.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

class ProjectRootManager private constructor(private val project: Project) {
  /**
   * Only the project folder is listed, where the IDE lists each module's content roots.
   */
  val contentRoots: Array<VirtualFile>
    get() = listOfNotNull(project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }).toTypedArray()

  companion object {
    fun getInstance(project: Project) = ProjectRootManager(project)
  }
}
