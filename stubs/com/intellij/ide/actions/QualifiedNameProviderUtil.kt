// Stand-in for the IDE's qualified names of declarations.
package com.intellij.ide.actions

import com.intellij.psi.PsiElement
import com.intellij.psi.impl.SourceDeclaration

object QualifiedNameProviderUtil {
  /**
   * Gives null for anything but a SourceDeclaration.
   */
  fun getQualifiedName(element: PsiElement): String? = (element as? SourceDeclaration)?.qualifiedName
}
