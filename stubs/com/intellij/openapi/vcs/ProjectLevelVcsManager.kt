// Stand-in for the IDE's VCS manager: the root of a file of the project is the nearest folder above it holding `.git`,
// whose VCS is Git; files outside the project folder have none.
package com.intellij.openapi.vcs

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile

open class AbstractVcs(val name: String)

class VcsRoot(val vcs: AbstractVcs?, val path: VirtualFile)

class ProjectLevelVcsManager private constructor(private val project: Project) {
  /**
   * Only Git is known, and roots come from a .git entry above the file, where the IDE uses the
   * project's VCS mappings.
   */
  val allSupportedVcss: Array<AbstractVcs> = arrayOf(GIT)

  fun getVcsRootObjectFor(file: VirtualFile?): VcsRoot? =
    file?.takeIf { project.basePath?.let { base -> FileUtil.isAncestor(base, it.path, false) } == true }
      ?.let { generateSequence(it) { dir -> dir.parent }.firstOrNull { dir -> dir.findChild(".git") != null } }?.let { VcsRoot(GIT, it) }

  fun getVcsRootFor(file: VirtualFile?): VirtualFile? = getVcsRootObjectFor(file)?.path

  companion object {
    private val GIT = AbstractVcs("Git")

    fun getInstance(project: Project) = ProjectLevelVcsManager(project)
  }
}
