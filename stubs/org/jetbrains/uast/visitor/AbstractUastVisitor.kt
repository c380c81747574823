// Stand-in for UAST's visitor: each visit method returns true to skip the element's children; by default each one
// calls visitElement, which visits them.
package org.jetbrains.uast.visitor

import org.jetbrains.uast.UBlockExpression
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UComment
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UField
import org.jetbrains.uast.UFile
import org.jetbrains.uast.ULambdaExpression
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.UParameter
import org.jetbrains.uast.UQualifiedReferenceExpression
import org.jetbrains.uast.USimpleNameReferenceExpression

abstract class AbstractUastVisitor {
  open fun visitElement(node: UElement): Boolean = false
  open fun afterVisitElement(node: UElement) {}

  open fun visitFile(node: UFile) = visitElement(node)
  open fun afterVisitFile(node: UFile) = afterVisitElement(node)
  open fun visitClass(node: UClass) = visitElement(node)
  open fun afterVisitClass(node: UClass) = afterVisitElement(node)
  open fun visitField(node: UField) = visitElement(node)
  open fun afterVisitField(node: UField) = afterVisitElement(node)
  open fun visitMethod(node: UMethod) = visitElement(node)
  open fun afterVisitMethod(node: UMethod) = afterVisitElement(node)
  open fun visitParameter(node: UParameter) = visitElement(node)
  open fun afterVisitParameter(node: UParameter) = afterVisitElement(node)
  open fun visitBlockExpression(node: UBlockExpression) = visitElement(node)
  open fun afterVisitBlockExpression(node: UBlockExpression) = afterVisitElement(node)
  open fun visitCallExpression(node: UCallExpression) = visitElement(node)
  open fun afterVisitCallExpression(node: UCallExpression) = afterVisitElement(node)
  open fun visitSimpleNameReferenceExpression(node: USimpleNameReferenceExpression) = visitElement(node)
  open fun afterVisitSimpleNameReferenceExpression(node: USimpleNameReferenceExpression) = afterVisitElement(node)
  open fun visitQualifiedReferenceExpression(node: UQualifiedReferenceExpression) = visitElement(node)
  open fun afterVisitQualifiedReferenceExpression(node: UQualifiedReferenceExpression) = afterVisitElement(node)
  open fun visitLambdaExpression(node: ULambdaExpression) = visitElement(node)
  open fun afterVisitLambdaExpression(node: ULambdaExpression) = afterVisitElement(node)
  open fun visitComment(node: UComment) = visitElement(node)
  open fun afterVisitComment(node: UComment) = afterVisitElement(node)
}
