// Stand-in for the IDE's VCS manager: the root of a file is the nearest folder above it holding `.git`, whose VCS is Git.
package com.intellij.openapi.vcs

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

open class AbstractVcs(val name: String)

class VcsRoot(val vcs: AbstractVcs?, val path: VirtualFile)

class ProjectLevelVcsManager private constructor() {
  val allSupportedVcss: Array<AbstractVcs> = arrayOf(GIT)

  fun getVcsRootObjectFor(file: VirtualFile?): VcsRoot? =
    generateSequence(file) { it.parent }.firstOrNull { it.findChild(".git") != null }?.let { VcsRoot(GIT, it) }

  fun getVcsRootFor(file: VirtualFile?): VirtualFile? = getVcsRootObjectFor(file)?.path

  companion object {
    private val GIT = AbstractVcs("Git")
    private val instance = ProjectLevelVcsManager()

    @Suppress("UNUSED_PARAMETER")
    fun getInstance(project: Project) = instance
  }
}
