// Stand-in for the IDE's expression PSI of Kotlin and Java code: the calls, references and lambdas in the bodies and
// initializers of the declarations that SourceParser finds, and the comments before declarations.
package com.intellij.psi.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** An expression or a comment: a call or reference has its [nameToken]; calls, lambdas and groups have [operands]. */
class SourceExpression(
  private val file: SourceFile,
  val kind: Kind,
  override val textRange: TextRange,
  val nameToken: Token? = null,
  val operands: List<SourceExpression> = emptyList(),
) : PsiElement {
  /** QUALIFIED has the receiver and the selector as operands; GROUP is any other expression, with those inside it. */
  enum class Kind { CALL, CONSTRUCTOR_CALL, REFERENCE, QUALIFIED, LAMBDA, GROUP, COMMENT }

  override val project: Project
    get() = file.project
  override val text: String
    get() = textRange.substring(file.source)
  override val parent: PsiElement?
    get() = file.declarationAt(textRange.startOffset) ?: file
  override val children: Array<PsiElement>
    get() = operands.toTypedArray()
  override val containingFile: PsiFile
    get() = file

  /** The declaration that the name of this reference or call refers to. */
  fun resolve(): PsiElement? = nameToken?.let { SourceIdentifier(file, it).reference.resolve() }
}

/** The comments between [declaration] and the code before it. */
fun SourceFile.commentsBefore(declaration: SourceDeclaration): List<SourceExpression> {
  val first = tokens.indexOfFirst { it.start >= declaration.textRange.startOffset }.takeIf { it >= 0 } ?: return emptyList()
  val from = tokens.getOrNull(first - 1)?.end ?: 0
  return comments.filter { it.start >= from && it.end <= tokens[first].start }
    .map { SourceExpression(this, SourceExpression.Kind.COMMENT, TextRange(it.start, it.end)) }
}

/**
 * The expressions of [declaration]'s body: a function's block or `=` expression, or a property's or field's
 * initializer; null when it has none. [isBlock] tells a block body from the others.
 */
fun SourceFile.bodyOf(declaration: SourceDeclaration): Pair<List<SourceExpression>, Boolean>? {
  val (i, end) = bodyStart(declaration)
  return when {
    i >= end || tokens[i].text == ";" -> null
    tokens[i].text == "{" && declaration.kind == SourceDeclaration.Kind.FUNCTION -> expressions(i + 1, matching(i, end)) to true
    tokens[i].text == "=" -> expressions(i + 1, end) to false
    else -> null
  }
}

/** The index of the `{`, `=` or `;` that starts [declaration]'s body (or [end] when none does), and [end]. */
private fun SourceFile.bodyStart(declaration: SourceDeclaration): Pair<Int, Int> {
  val end = tokens.indexOfLast { it.end <= declaration.textRange.endOffset } + 1
  var i = tokens.indexOfFirst { it.start >= declaration.textOffset } + 1
  if (declaration.kind == SourceDeclaration.Kind.FUNCTION && tokens.getOrNull(i)?.text == "(") i = matching(i, end) + 1
  while (i < end && tokens[i].text != "{" && tokens[i].text != "=" && tokens[i].text != ";") {
    i = if (tokens[i].text == "(") matching(i, end) + 1 else i + 1
  }
  return i to end
}

/** The type that a property's initializer shows: a literal's, or the class of a constructor call; null if neither. */
fun SourceFile.initializerType(declaration: SourceDeclaration): String? {
  val (i, end) = bodyStart(declaration)
  val first = tokens.getOrNull(i + 1)?.takeIf { i < end && tokens[i].text == "=" } ?: return null
  // The type is read off the first token only, where Kotlin infers it from the whole initializer:
  // `= 1 + 2.5` gives Int here but Double in Kotlin.
  return when {
    first.kind == Token.Kind.STRING -> if (first.text.startsWith("'")) "Char" else "String"
    first.kind == Token.Kind.NUMBER -> if (first.text.endsWith("L")) "Long" else if ('.' in first.text) "Double" else "Int"
    first.text == "true" || first.text == "false" -> "Boolean"
    first.text == "new" || first.text[0].isUpperCase() -> expressions(i + 1, end).firstOrNull()
      ?.takeIf { it.kind == SourceExpression.Kind.CONSTRUCTOR_CALL }?.let { it.text.substring(0, it.text.indexOf('(')).removePrefix("new ") }
    else -> null
  }
}

private fun SourceFile.range(from: Int, to: Int) = TextRange(tokens[from].start, tokens[to - 1].end)

/** The expressions in tokens [from] until [to], skipping nested functions and classes and the names being declared. */
fun SourceFile.expressions(from: Int, to: Int): List<SourceExpression> {
  // Only names, calls, `.` chains and lambdas come out. Literals, operators and keywords are
  // stepped over, where the IDE's PSI has a node for every expression.
  val nested = allDeclarations.filter { it.kind == SourceDeclaration.Kind.FUNCTION || it.kind.isClass }.associateBy { it.textRange.startOffset }
  val out = mutableListOf<SourceExpression>()
  var i = from
  while (i < to) {
    val t = tokens[i]
    val skipTo = nested[t.start]?.let { d -> tokens.indexOfFirst { it.start >= d.textRange.endOffset }.let { if (it < 0) to else it } }
    when {
      skipTo != null && skipTo > i -> i = skipTo
      t.text == "val" || t.text == "var" -> i += 2
      !isKotlin && t.kind == Token.Kind.IDENT && tokens.getOrNull(i + 1)?.kind == Token.Kind.IDENT && i + 1 < to -> i++ // a type
      else -> chain(i, to)?.let { (e, next) -> out.add(e); i = next } ?: i++
    }
  }
  return out
}

/** A reference or call at [start] with the `.` selectors after it, and the index after them. */
private fun SourceFile.chain(start: Int, to: Int): Pair<SourceExpression, Int>? {
  var (current, next) = primary(start, to) ?: return null
  while (next + 1 < to && (tokens[next].text == "." || tokens[next].text == "?" && tokens[next + 1].text == ".")) {
    val (selector, after) = primary(next + if (tokens[next].text == "?") 2 else 1, to) ?: break
    current = SourceExpression(this, SourceExpression.Kind.QUALIFIED, range(start, after), operands = listOf(current, selector))
    next = after
  }
  return current to next
}

private fun SourceFile.primary(start: Int, to: Int): Pair<SourceExpression, Int>? {
  if (start >= to) return null
  if (tokens[start].text == "{") return lambda(start, to)
  val isNew = !isKotlin && tokens[start].text == "new"
  val n = if (isNew) start + 1 else start
  val name = tokens.getOrNull(n)?.takeIf { n < to && it.kind == Token.Kind.IDENT && it.text !in KEYWORDS } ?: return null
  var j = n + 1
  if (tokens.getOrNull(j)?.text == "<") { // type arguments of a call
    var k = j
    while (k < to && (tokens[k].kind == Token.Kind.IDENT || tokens[k].text in setOf("<", ">", ",", ".", "?"))) k++
    if (k < to && tokens[k].text == "(" && tokens[k - 1].text == ">") j = k
  }
  val arguments = mutableListOf<SourceExpression>()
  var isCall = false
  if (j < to && tokens[j].text == "(") {
    val close = matching(j, to)
    var k = j + 1
    var argStart = k
    while (k <= close) {
      if (k == close || tokens[k].text == ",") {
        if (k > argStart) arguments.add(argument(argStart, k))
        argStart = ++k
      } else k = if (tokens[k].text in setOf("(", "[", "{")) matching(k, close) + 1 else k + 1
    }
    j = close + 1
    isCall = true
  }
  if (isKotlin && j < to && tokens[j].text == "{" && !tokens[j].lineBreakBefore) {
    lambda(j, to).let { (l, next) -> arguments.add(l); j = next }
    isCall = true
  }
  val kind = when {
    !isCall -> SourceExpression.Kind.REFERENCE
    // A Kotlin call counts as a constructor call by the upper-case first letter of its name, where
    // the IDE resolves the callee, so a function called `Greeting()` counts as a constructor call
    // here.
    isNew || isKotlin && name.text[0].isUpperCase() -> SourceExpression.Kind.CONSTRUCTOR_CALL
    else -> SourceExpression.Kind.CALL
  }
  return SourceExpression(this, kind, range(start, j), name, arguments) to j
}

private fun SourceFile.lambda(open: Int, to: Int): Pair<SourceExpression, Int> {
  val close = minOf(matching(open, to), to - 1)
  return SourceExpression(this, SourceExpression.Kind.LAMBDA, range(open, close + 1), operands = expressions(open + 1, close)) to close + 1
}

/** One argument: the expression that spans it, or a group of the expressions inside it. */
private fun SourceFile.argument(from: Int, to: Int): SourceExpression {
  val single = chain(from, to)?.takeIf { it.second == to }?.first
  return single ?: SourceExpression(this, SourceExpression.Kind.GROUP, range(from, to), operands = expressions(from, to))
}
