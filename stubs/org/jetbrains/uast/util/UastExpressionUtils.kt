// Stand-in for UAST's expression helpers.
package org.jetbrains.uast.util

import com.intellij.psi.impl.SourceExpression
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UElement

object UastExpressionUtils {
  /** Whether [element] creates an object: `new X()` in Java, a call of a capitalized name in Kotlin. */
  fun isConstructorCall(element: UElement) =
    element is UCallExpression && (element.sourcePsi as? SourceExpression)?.kind == SourceExpression.Kind.CONSTRUCTOR_CALL
}
