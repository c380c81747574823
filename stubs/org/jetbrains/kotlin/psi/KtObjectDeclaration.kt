// Stand-in for the Kotlin PSI of an object declaration (`object X`, `companion object`), over the stand-in PSI.
package org.jetbrains.kotlin.psi

import com.intellij.psi.PsiNamedElement
import com.intellij.psi.impl.SourceDeclaration

class KtObjectDeclaration(private val declaration: SourceDeclaration) : PsiNamedElement by declaration {
  fun isCompanion() = declaration.kind == SourceDeclaration.Kind.COMPANION_OBJECT
}
