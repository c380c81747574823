// Stand-in for the IDE's VirtualFile helpers.
package com.intellij.openapi.vfs

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

object VirtualFileUtil {
  fun findPsiFile(file: VirtualFile, project: Project): PsiFile? = PsiManager.getInstance(project).findFile(file)
}
