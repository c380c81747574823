// Stand-in for the IDE's search scopes: the project scope is the project's folder.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile

open class GlobalSearchScope(private val roots: List<String>) {
  open fun contains(file: VirtualFile): Boolean = roots.any { FileUtil.isAncestor(it, file.path, false) }

  companion object {
    /**
     * Unlike the IDE's, this holds only the project folder, not libraries.
     */
    fun allScope(project: Project) = GlobalSearchScope(listOfNotNull(project.basePath))

    fun projectScope(project: Project) = allScope(project)
  }
}
