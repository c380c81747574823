// Stand-in for the IDE's smart pointers: a pointer to a declaration that finds it again, by its place among the
// declarations of its file, after the file was parsed anew.
package com.intellij.psi

import com.intellij.psi.impl.SourceDeclaration
import com.intellij.psi.impl.SourceFile

interface SmartPsiElementPointer<E : PsiElement> {
  val element: E?
}

object SmartPointerManager {
  fun <E : PsiElement> createPointer(element: E): SmartPsiElementPointer<E> = object : SmartPsiElementPointer<E> {
    private val file = element.containingFile?.virtualFile
    private val name = (element as? SourceDeclaration)?.qualifiedName

    @Suppress("UNCHECKED_CAST")
    override val element: E?
      get() {
        // Unnamed elements are returned as captured, not found again after a new parse as the
        // IDE's pointers are.
        if (name == null || file == null) return element
        val psi = PsiManager.getInstance(element.project).findFile(file) as? SourceFile ?: return null
        return psi.allDeclarations.firstOrNull { it.qualifiedName == name } as E?
      }
  }
}
