/*
 * Walks a UAST tree and appends a compact text outline to a StringBuilder: the package line,
 * class, interface and companion headers, fields with types, method signatures, top-level calls,
 * bare name references and comments, indented two spaces per nesting level. Each visit hook that
 * opens a block raises the indent, and its matching afterVisit hook closes the block and lowers
 * it, so the two must stay paired. The callStack shared between the call hooks suppresses output
 * for everything nested inside a printed call. When declarationsToRender is set, visitClass
 * renders the listed members itself and stops the default descent.
 */
package com.google.aiplugin.rag.codemap

import com.intellij.psi.PsiNamedElement
import com.intellij.psi.PsiType
import com.intellij.psi.PsiTypes
import com.intellij.psi.PsiVariable
import org.jetbrains.kotlin.psi.KtObjectDeclaration
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UComment
import org.jetbrains.uast.UDeclaration
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UField
import org.jetbrains.uast.UFile
import org.jetbrains.uast.ULambdaExpression
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.UQualifiedReferenceExpression
import org.jetbrains.uast.USimpleNameReferenceExpression
import org.jetbrains.uast.UVariable
import org.jetbrains.uast.internal.acceptList
import org.jetbrains.uast.util.UastExpressionUtils
import org.jetbrains.uast.visitor.AbstractUastVisitor

/**
 * For any declaration it renders comments and a skeleton of the declaration.
 * For example:
 *   method foo(a: Int, b: Int): Int
 *
 * Calls nested inside another call do not emit any output.
 */
class CodeMapUastVisitor(
  private val declarationsToRender: Set<UDeclaration>? = null
) : AbstractUastVisitor() {
  /**
   * Holds all output; callers read it through getBuilder after the tree has been visited.
   */
  private val builder = StringBuilder()
  /**
   * Holds the outermost printed call and every call nested below it; while non-empty, nested calls
   * and name references print nothing. Entries are popped in afterVisitCallExpression.
   */
  private val callStack = ArrayList<UCallExpression>()

  /**
   * Number of spaces written before each line; raised by 2 when a class or method body opens.
   */
  private var indent = 0

  fun getBuilder() = builder

  override fun visitFile(node: UFile): Boolean {
    builder.append("package ").append(node.packageName).append('\n')
    return super.visitFile(node)
  }

  override fun afterVisitFile(node: UFile) {
    // Clears any leftover entries so they do not suppress output when another file is visited.
    callStack.clear()
    super.afterVisitFile(node)
  }

  private fun putIndent() {
    if (indent <= 0) return
    builder.append(" ".repeat(indent))
  }

  override fun visitClass(node: UClass): Boolean {
    // Synthetic classes print no header, and afterVisitClass skips them too, which keeps the
    // indent balanced. In filtered mode only their members in the set are visited.
    if (isSynthetic(node)) {
      declarationsToRender?.let { node.uastDeclarations.filter(it::contains).acceptList(this); return true }
      return super.visitClass(node)
    }

    // In filtered mode the header, the listed members and the closing brace are all written here,
    // and returning true stops the default traversal; afterVisitClass returns early in this mode,
    // so there is no second brace or indent change.
    declarationsToRender?.let {
      val membersToRender = node.uastDeclarations.filter { declarationsToRender.contains(it) }
      // Example: a class that is not in the set and has no members in it prints nothing, but a
      // class that is in the set with no listed members prints an empty block.
      if (!declarationsToRender.contains(node) && membersToRender.isEmpty()) {
        return true // do not render anything as none of the members are relevant
      }

      node.comments.acceptList(this)
      putIndent()
      renderClassKeyword(node)
      builder.append(" {").append('\n')

      indent += 2
      membersToRender.acceptList(this)
      indent -= 2

      putIndent()
      builder.append("}").append('\n')
      return true
    }

    node.comments.acceptList(this)
    putIndent()
    renderClassKeyword(node)
    builder.append(" {").append('\n')

    // Lowered again in afterVisitClass after the default traversal has visited every member.
    indent += 2
    return super.visitClass(node)
  }

  private fun isCompanion(uClass: UClass): Boolean {
    // Non-Kotlin sources fail the cast and count as not a companion.
    return (uClass.sourcePsi as? KtObjectDeclaration)?.isCompanion() ?: false
  }

  private fun renderClassKeyword(node: UClass) {
    when {
      node.isInterface -> builder.append("interface ").append(getNameFromSource(node))
      isCompanion(node) -> builder.append("companion object")
      else -> builder.append("class ").append(getNameFromSource(node))
    }
  }

  override fun afterVisitClass(node: UClass) {
    if (declarationsToRender != null) return
    if (isSynthetic(node)) return

    indent -= 2
    putIndent()
    builder.append("}").append('\n')

    super.afterVisitClass(node)
  }

  override fun visitField(node: UField): Boolean {
    // Fields without source PSI print nothing, but their children are still traversed.
    if (isSynthetic(node)) return super.visitField(node)

    node.comments.acceptList(this)
    putIndent()
    builder.append("field ")
    builder.append(getNameFromSource(node))
    getTypeFromPsi(node)?.let { builder.append(": ${it.presentableText}") }

    builder.append('\n')
    return super.visitField(node)
  }

  override fun visitMethod(node: UMethod): Boolean {
    if (isSynthetic(node)) return super.visitMethod(node)

    node.comments.acceptList(this)
    putIndent()
    if (!node.isConstructor) builder.append("method ")
    builder.append(node.name)
    val params = node.uastParameters.joinToString(", ") {
      "${getNameFromSource(it)}: ${getTypeFromPsi(it)?.presentableText ?: "<error type>"}"
    }
    // A void return type is dropped; fun foo(a: Int, b: Int): Int prints "method foo(a: Int, b:
    // Int): Int {". Parameters with no resolvable type show "<error type>".
    val returnType = node.returnType?.takeIf { it != PsiTypes.voidType() }
      ?.let { ": ${it.presentableText}" } ?: ""

    builder.append("($params)$returnType")
    // Methods without a body get no brace or indent; afterVisitMethod checks the same condition so
    // the indent stays balanced.
    if (node.uastBody != null) {
      builder.append(" {")
      indent += 2
    }

    builder.append('\n')
    return super.visitMethod(node)
  }

  override fun afterVisitMethod(node: UMethod) {
    if (isSynthetic(node)) return

    if (node.uastBody != null) {
      indent -= 2
      putIndent()
      builder.append("}").append('\n')
    }

    super.afterVisitMethod(node)
  }

  override fun visitCallExpression(node: UCallExpression): Boolean {
    if (callStack.isNotEmpty()) {
      // do not emit any output for nested calls
      callStack.add(node)
      return super.visitCallExpression(node)
    }

    // Constructor calls use the class reference text. If no name is found, nothing is printed and
    // nothing is pushed, so calls nested inside it are treated as top-level.
    val methodName = if (UastExpressionUtils.isConstructorCall(node)) {
      node.classReference?.sourcePsi?.text
    } else {
      node.methodName
    } ?: return super.visitCallExpression(node)

    callStack.add(node)

    putIndent()
    val receiver = node.receiver
    // Receiver source text comes first, e.g. "list.add(x)".
    receiver?.sourcePsi?.text?.let { builder.append(it).append(".") }
    builder.append(methodName)

    // Example: a call with a single lambda argument prints as "run { ... }", while foo(a, b)
    // prints as "foo(a, b)". Arguments without source print as "?".
    val hasLambdaArgumentOnly = node.valueArgumentCount == 1 &&
        node.valueArguments.single() is ULambdaExpression
    val prefix = if (hasLambdaArgumentOnly) " " else "("
    val postfix = if (hasLambdaArgumentOnly) "" else ")"
    builder.append(
      node.valueArguments.joinToString(", ", prefix, postfix) {
        it.sourcePsi?.text ?: "?"
      }
    )

    builder.append('\n')
    return super.visitCallExpression(node)
  }

  override fun afterVisitCallExpression(node: UCallExpression) {
    // Only pops when something was pushed; an unnamed top-level call was never pushed and sees an
    // empty stack here.
    if (callStack.isNotEmpty()) {
      val last = callStack.removeLast()
      assert(last == node)
    }
    super.afterVisitCallExpression(node)
  }

  override fun visitSimpleNameReferenceExpression(
    node: USimpleNameReferenceExpression
  ): Boolean {
    // Names inside a printed call already appear in that call's text.
    if (callStack.isNotEmpty()) return super.visitSimpleNameReferenceExpression(node)

    // Receivers are skipped so a qualified chain is printed only once, through its selector. Names
    // that do not resolve print nothing.
    if (isReceiver(node)) return super.visitSimpleNameReferenceExpression(node)
    val resolved = node.resolve() ?: return super.visitSimpleNameReferenceExpression(node)

    // Example: for a.b.c, parsed as (a.b).c, selector b's parent is a.b, not the outermost
    // expression, so it prints nothing; c's parent is the outermost expression, so it prints
    // "a.b.c".
    if (isSelector(node)) {
      val parent = node.uastParent as UQualifiedReferenceExpression

      val outermost = node.outermostQualifiedReferenceExpression()
      if (outermost == parent) {
        putIndent()
        val text = outermost?.sourcePsi?.text ?: resolved.text
        builder.append(text).append('\n')
      }

      return super.visitSimpleNameReferenceExpression(node)
    }

    putIndent()
    val text = node.sourcePsi?.text ?: resolved.text
    builder.append(text).append('\n')
    return super.visitSimpleNameReferenceExpression(node)
  }

  private fun isReceiver(node: USimpleNameReferenceExpression): Boolean {
    val parent = node.uastParent as? UQualifiedReferenceExpression ?: return false
    return parent.receiver == node
  }

  private fun isSelector(node: USimpleNameReferenceExpression): Boolean {
    val parent = node.uastParent as? UQualifiedReferenceExpression ?: return false
    return parent.selector == node
  }

  /**
   * Climbs while the parent is a qualified reference. If the direct parent is not one, current
   * stays the starting element and the cast yields null.
   */
  private fun UElement.outermostQualifiedReferenceExpression(): UQualifiedReferenceExpression? {
    var current: UElement = this
    while (true) {
      current = current.uastParent as? UQualifiedReferenceExpression ?: break
    }

    return current as? UQualifiedReferenceExpression
  }

  override fun visitComment(node: UComment): Boolean {
    putIndent()
    // The comment text is written as-is, so a multi-line comment is indented only on its first
    // line.
    builder.append(node.text).append('\n')
    return super.visitComment(node)
  }

  private fun isSynthetic(element: UElement): Boolean {
    return element.sourcePsi == null
  }

  /**
   * Prefers the source PSI name and falls back to the Java PSI name; the result may be null.
   */
  private fun getNameFromSource(element: UElement): String? {
    (element.sourcePsi as? PsiNamedElement)?.let { namedElement ->
      namedElement.name?.let { return it }
    }

    return (element.javaPsi as? PsiNamedElement)?.name
  }

  private fun getTypeFromPsi(variable: UVariable): PsiType? {
    // Fields use their UAST type; parameters use the Java PSI variable's type, or null when
    // javaPsi is not a PsiVariable.
    if (variable is UField) return variable.type

    return (variable.javaPsi as? PsiVariable)?.type
  }
}
