// Stand-in for the IDE's Kotlin and Java parsers: a plain parser of declarations (package, classes, interfaces,
// objects, functions, properties, fields, parameters) and the identifiers that refer to them by name.
package com.intellij.psi.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiModifier
import com.intellij.psi.PsiModifierListOwner
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.PsiParameter
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiType
import com.intellij.psi.PsiVariable
import java.io.File

class Token(val kind: Kind, val text: String, val start: Int, val lineBreakBefore: Boolean) {
  enum class Kind { IDENT, STRING, NUMBER, COMMENT, PUNCT }

  val end: Int
    get() = start + text.length
}

/** Splits source text into tokens; [problems] gets unterminated strings and comments. */
fun tokenize(text: String, problems: MutableList<Pair<Int, String>>): List<Token> {
  val tokens = mutableListOf<Token>()
  var i = 0
  var lineBreak = true
  fun add(kind: Token.Kind, end: Int) {
    tokens.add(Token(kind, text.substring(i, end), i, lineBreak)); lineBreak = false; i = end
  }
  while (i < text.length) {
    val c = text[i]
    when {
      c == '\n' -> { lineBreak = true; i++ }
      c.isWhitespace() -> i++
      text.startsWith("//", i) -> add(Token.Kind.COMMENT, text.indexOf('\n', i).let { if (it < 0) text.length else it })
      text.startsWith("/*", i) -> {
        val end = text.indexOf("*/", i + 2)
        if (end < 0) problems.add(i to "Unclosed comment")
        add(Token.Kind.COMMENT, if (end < 0) text.length else end + 2)
      }
      text.startsWith("\"\"\"", i) -> {
        val end = text.indexOf("\"\"\"", i + 3)
        if (end < 0) problems.add(i to "Unclosed string literal")
        add(Token.Kind.STRING, if (end < 0) text.length else end + 3)
      }
      c == '"' || c == '\'' -> {
        var j = i + 1
        while (j < text.length && text[j] != c && text[j] != '\n') j += if (text[j] == '\\') 2 else 1
        if (j >= text.length || text[j] != c) problems.add(i to "Unclosed ${if (c == '"') "string" else "character"} literal")
        add(Token.Kind.STRING, minOf(j + 1, text.length))
      }
      c.isJavaIdentifierStart() || c == '`' -> {
        var j = i + 1
        if (c == '`') j = text.indexOf('`', j).let { if (it < 0) text.length else it + 1 }
        else while (j < text.length && text[j].isJavaIdentifierPart()) j++
        add(Token.Kind.IDENT, j)
      }
      c.isDigit() -> {
        var j = i + 1
        while (j < text.length && (text[j].isLetterOrDigit() || text[j] == '_' || (text[j] == '.' && text.getOrNull(j + 1)?.isDigit() == true))) j++
        add(Token.Kind.NUMBER, j)
      }
      else -> add(Token.Kind.PUNCT, i + 1)
    }
  }
  return tokens
}

private val KOTLIN_MODIFIERS = setOf(
  "public", "private", "protected", "internal", "open", "abstract", "final", "override", "data", "sealed", "inner", "enum",
  "annotation", "companion", "inline", "suspend", "operator", "infix", "const", "lateinit", "external", "tailrec", "value",
  "actual", "expect", "fun", "vararg", "noinline", "crossinline",
)
private val JAVA_MODIFIERS = setOf(
  "public", "private", "protected", "static", "final", "abstract", "synchronized", "native", "transient", "volatile",
  "default", "strictfp", "sealed", "non-sealed",
)
private val CLASS_KEYWORDS = setOf("class", "interface", "object", "enum", "record")
internal val KEYWORDS = setOf(
  "package", "import", "class", "interface", "object", "fun", "val", "var", "return", "if", "else", "when", "for", "while",
  "do", "try", "catch", "finally", "throw", "this", "super", "null", "true", "false", "is", "as", "in", "new", "void",
  "typealias", "constructor", "init", "by", "where", "get", "set", "break", "continue", "extends", "implements", "throws",
  "switch", "case", "instanceof",
) + KOTLIN_MODIFIERS + JAVA_MODIFIERS
/** The words that never name anything in Kotlin; its modifiers and other soft keywords (`value`, `get`, ...) may. */
private val KOTLIN_HARD_KEYWORDS = setOf(
  "package", "class", "interface", "object", "fun", "val", "var", "return", "if", "else", "when", "for", "while", "do", "try",
  "throw", "this", "super", "null", "true", "false", "is", "as", "in", "typealias", "break", "continue",
)

class SourceFile(override val project: Project, override val virtualFile: VirtualFile, override val fileDocument: Document) :
  PsiFile {
  // The file is parsed once, from the document's text at construction. Unlike the IDE's PSI, it
  // does not follow later edits to the document, and stamp keeps the modification stamp of the
  // text that was parsed.
  val stamp = fileDocument.modificationStamp
  val source: String = fileDocument.text
  val isKotlin = virtualFile.extension == "kt" || virtualFile.extension == "kts"
  val problems = mutableListOf<Pair<Int, String>>()
  /** The comments, and the other tokens. */
  val comments: List<Token>
  val tokens: List<Token>
  var packageName = ""
    private set
  private val declarations = mutableListOf<SourceDeclaration>()
  private val declarationNameTokens = HashSet<Int>()

  override val name: String = virtualFile.name
  override val text: String = source
  override val textRange = TextRange(0, source.length)
  // This is always null here, while a file in the IDE has its directory as parent.
  override val parent: PsiElement? = null
  override val containingFile: PsiFile = this
  override val viewProvider = FileViewProvider(virtualFile)
  // Only the top-level declarations are children here; the IDE's tree also holds the package and
  // import statements, comments, whitespace and every token.
  override val children: Array<PsiElement>
    get() = declarations.toTypedArray()

  /** The declarations of the file, nested ones included. */
  val allDeclarations: List<SourceDeclaration>
    get() = declarations.flatMap { listOf(it) + it.allMembers }

  init {
    tokenize(source, problems).partition { it.kind == Token.Kind.COMMENT }.let { (c, t) -> comments = c; tokens = t }
    var i = 0
    if (tokens.getOrNull(0)?.text == "package") {
      i = 1
      while (i < tokens.size && (tokens[i].kind == Token.Kind.IDENT || tokens[i].text == ".") && !(tokens[i].lineBreakBefore && i > 1)) {
        packageName += tokens[i].text; i++
      }
      if (tokens.getOrNull(i)?.text == ";") i++
    }
    parseScope(i, tokens.size, null, declarations)
    checkBrackets()
  }

  private fun checkBrackets() {
    val open = ArrayDeque<Token>()
    for (t in tokens) {
      when (t.text) {
        "(", "[", "{" -> open.addLast(t)
        ")", "]", "}" -> {
          val expected = mapOf(")" to "(", "]" to "[", "}" to "{")[t.text]
          if (open.lastOrNull()?.text == expected) open.removeLast() else problems.add(t.start to "Unexpected '${t.text}'")
        }
      }
    }
    open.forEach { problems.add(it.start to "Missing closing bracket for '${it.text}'") }
  }

  /** The index of the bracket that closes the one at [open], or [limit] when it is not closed before it. */
  fun matching(open: Int, limit: Int = tokens.size): Int {
    var depth = 0
    for (i in open until limit) {
      when (tokens[i].text) {
        "(", "[", "{" -> depth++
        ")", "]", "}" -> if (--depth == 0) return i
      }
    }
    return limit
  }

  private fun skipAngles(start: Int, limit: Int): Int {
    if (tokens.getOrNull(start)?.text != "<") return start
    var depth = 0
    for (i in start until limit) {
      when (tokens[i].text) {
        "<" -> depth++
        ">" -> if (--depth == 0) return i + 1
        "{", ";", "=" -> return start
      }
    }
    return start
  }

  /** The end (exclusive) of the statement starting at [start]: a `;`, a new line at depth 0, or the scope's end. */
  private fun statementEnd(start: Int, limit: Int): Int {
    var i = start
    while (i < limit) {
      val t = tokens[i]
      if (i > start && t.text == ";") return i
      if (i > start && t.lineBreakBefore && isKotlin && !continues(i)) return i
      i = if (t.text in setOf("(", "[", "{")) matching(i, limit) + 1 else i + 1
    }
    return limit
  }

  private fun continues(i: Int): Boolean {
    val previous = tokens[i - 1].text
    val next = tokens[i].text
    return previous in setOf("=", ".", ",", "(", "+", "-", "*", "/", "&", "|", ":", "?", ">", "<", "!") ||
      next in setOf(".", "?", ":", "=", "+", "-", "*", "/", "&", "|", "{")
  }

  private fun parseScope(from: Int, to: Int, owner: SourceDeclaration?, out: MutableList<SourceDeclaration>) {
    var i = from
    while (i < to) {
      val t = tokens[i]
      if (t.text == "import") {
        i = statementEnd(i, to); continue
      }
      val start = i
      val modifiers = mutableListOf<String>()
      while (i < to) {
        val m = tokens[i].text
        if (m == "@" && i + 1 < to) {
          i += 2
          while (i + 1 < to && tokens[i].text == "." ) i += 2
          if (i < to && tokens[i].text == "(" && !tokens[i].lineBreakBefore) i = matching(i, to) + 1
        } else if ((if (isKotlin) KOTLIN_MODIFIERS - "fun" else JAVA_MODIFIERS).contains(m) &&
          (tokens.getOrNull(i + 1)?.kind == Token.Kind.IDENT || tokens.getOrNull(i + 1)?.text == "<")) {
          modifiers.add(m); i++
        } else break
      }
      if (i >= to) break
      val keyword = tokens[i].text
      val next = when {
        keyword in CLASS_KEYWORDS || (keyword == "@" && tokens.getOrNull(i + 1)?.text == "interface") -> parseClass(start, i, to, modifiers, owner, out)
        isKotlin && keyword == "fun" -> parseFunction(start, i, to, modifiers, owner, out)
        isKotlin && (keyword == "val" || keyword == "var") -> parseProperty(start, i, to, modifiers, owner, out)
        !isKotlin && owner != null && owner.kind.isClass -> parseJavaMember(start, i, to, modifiers, owner, out)
        else -> null
      }
      i = when {
        next != null -> next
        tokens[i].text in setOf("(", "[", "{") -> matching(i, to) + 1
        else -> i + 1
      }
    }
  }

  private fun declaration(kind: SourceDeclaration.Kind, start: Int, nameIndex: Int?, end: Int, modifiers: List<String>, owner: SourceDeclaration?,
                          out: MutableList<SourceDeclaration>, type: String? = null): SourceDeclaration {
    val docStart = comments.lastOrNull { it.end <= tokens[start].start && it.text.startsWith("/**") }
      ?.takeIf { doc -> tokens.none { it.start in doc.end until tokens[start].start } }?.start
    val name = nameIndex?.let { tokens[it].text.trim('`') } ?: "Companion"
    nameIndex?.let { declarationNameTokens.add(tokens[it].start) }
    val last = tokens[maxOf(start, minOf(end, tokens.size) - 1)]
    val range = TextRange(docStart ?: tokens[start].start, last.end)
    val nameOffset = nameIndex?.let { tokens[it].start } ?: tokens[start].start
    return when {
      kind.isClass -> SourceClass(this, owner, kind, name, modifiers, type, range, nameOffset)
      kind == SourceDeclaration.Kind.PARAMETER -> SourceParameter(this, owner, kind, name, modifiers, type, range, nameOffset)
      else -> SourceDeclaration(this, owner, kind, name, modifiers, type, range, nameOffset)
    }.also { out.add(it) }
  }

  private fun parseClass(start: Int, keywordIndex: Int, to: Int, modifiers: List<String>, owner: SourceDeclaration?,
                         out: MutableList<SourceDeclaration>): Int {
    var i = keywordIndex + if (tokens[keywordIndex].text == "@") 2 else 1
    if (tokens[keywordIndex].text == "enum" && tokens.getOrNull(i)?.text == "class") i++
    val kind = when {
      tokens[keywordIndex].text == "interface" || tokens[keywordIndex].text == "@" -> SourceDeclaration.Kind.INTERFACE
      tokens[keywordIndex].text == "object" -> if ("companion" in modifiers) SourceDeclaration.Kind.COMPANION_OBJECT else SourceDeclaration.Kind.OBJECT
      tokens[keywordIndex].text == "enum" || "enum" in modifiers -> SourceDeclaration.Kind.ENUM
      else -> SourceDeclaration.Kind.CLASS
    }
    val nameIndex = i.takeIf { tokens.getOrNull(it)?.kind == Token.Kind.IDENT && tokens[it].text !in KEYWORDS }
    if (nameIndex != null) i++
    i = skipAngles(i, to)
    val afterTypeParameters = i
    var constructorParams: Pair<Int, Int>? = null
    while (i < to && tokens[i].text != "{" && tokens[i].text != ";" && !(isKotlin && tokens[i].lineBreakBefore && i > keywordIndex + 1 && !continues(i))) {
      if (tokens[i].text == "(") {
        val close = matching(i, to)
        if (constructorParams == null && (i == afterTypeParameters || tokens[i - 1].text == "constructor")) constructorParams = i to close
        i = close + 1
      } else i++
    }
    val bodyEnd = if (i < to && tokens[i].text == "{") matching(i, to) else null
    val end = (bodyEnd ?: (i - 1)) + 1
    val declaration = declaration(kind, start, nameIndex, end, modifiers, owner, out)
    constructorParams?.let { (open, close) -> parseParameters(open, close, declaration, classParameters = true) }
    if (bodyEnd != null) parseScope(i + 1, bodyEnd, declaration, declaration.members)
    return end
  }

  private fun parseFunction(start: Int, keywordIndex: Int, to: Int, modifiers: List<String>, owner: SourceDeclaration?,
                            out: MutableList<SourceDeclaration>): Int {
    var i = skipAngles(keywordIndex + 1, to)
    var nameIndex = i
    while (i + 1 < to && tokens[i + 1].text == "." || tokens.getOrNull(i + 1)?.text == "<") {
      i = skipAngles(i + 1, to)
      if (tokens.getOrNull(i)?.text == "?") i++
      if (tokens.getOrNull(i)?.text == ".") i++
      nameIndex = i
    }
    if (tokens.getOrNull(nameIndex)?.kind != Token.Kind.IDENT) return keywordIndex + 1
    i = nameIndex + 1
    if (tokens.getOrNull(i)?.text != "(") return i
    val paramsEnd = matching(i, to)
    i = paramsEnd + 1
    val (afterType, type) = typeAfterColon(i, to)
    i = afterType
    val end = when {
      i < to && tokens[i].text == "{" -> matching(i, to) + 1
      i < to && tokens[i].text == "=" -> statementEnd(i, to)
      else -> i
    }
    val function = declaration(SourceDeclaration.Kind.FUNCTION, start, nameIndex, end, modifiers, owner, out, type)
    parseParameters(nameIndex + 1, paramsEnd, function, classParameters = false)
    if (i < to && tokens[i].text == "{") parseScope(i + 1, end - 1, function, function.members)
    return end
  }

  private fun typeEnd(start: Int, to: Int): Int {
    var i = start
    while (i < to) {
      val t = tokens[i].text
      i = when {
        t == "<" -> skipAngles(i, to).let { if (it == i) return i else it }
        t == "(" -> matching(i, to) + 1
        t == "." || t == "?" || t == "->" || t == "-" || t == ">" -> i + 1
        tokens[i].kind == Token.Kind.IDENT && (i == start || tokens[i - 1].text in setOf(".", "(", ")") || tokens[i - 1].text == "-" ||
          tokens[i - 1].text == ">" && tokens[i - 2].text == "-") &&
          !(tokens[i].lineBreakBefore && i > start) -> i + 1
        else -> return i
      }
    }
    return i
  }

  private fun typeText(from: Int, to: Int) = if (from >= to) null else source.substring(tokens[from].start, tokens[to - 1].end)

  /** The index after a `: Type` at [i] and the type's text, or [i] and null when there is none. */
  private fun typeAfterColon(i: Int, to: Int): Pair<Int, String?> =
    if (tokens.getOrNull(i)?.text != ":") i to null else typeEnd(i + 1, to).let { end -> end to typeText(i + 1, end) }

  private fun parseProperty(start: Int, keywordIndex: Int, to: Int, modifiers: List<String>, owner: SourceDeclaration?,
                            out: MutableList<SourceDeclaration>): Int {
    var i = skipAngles(keywordIndex + 1, to)
    var nameIndex = i
    while (tokens.getOrNull(i + 1)?.text == ".") { i += 2; nameIndex = i }
    if (tokens.getOrNull(nameIndex)?.kind != Token.Kind.IDENT) return keywordIndex + 1
    i = nameIndex + 1
    val (afterType, type) = typeAfterColon(i, to)
    i = afterType
    val end = statementEnd(keywordIndex, to).let { end ->
      // Accessors on the following lines belong to the property.
      var e = end
      while (e < to && tokens[e].text in setOf("get", "set", "private", "public", "protected", "internal") &&
        (tokens.getOrNull(e + 1)?.text == "(" || tokens.getOrNull(e + 1)?.text == "=" || tokens.getOrNull(e + 1)?.text in setOf("get", "set"))) {
        e = statementEnd(e, to)
      }
      e
    }
    declaration(SourceDeclaration.Kind.PROPERTY, start, nameIndex, end, modifiers, owner, out, type)
    return end
  }

  private fun parseParameters(open: Int, close: Int, owner: SourceDeclaration, classParameters: Boolean) {
    var i = open + 1
    while (i < close) {
      var end = i
      while (end < close && tokens[end].text != ",") end = if (tokens[end].text in setOf("(", "[", "{")) matching(end, close) + 1 else if (tokens[end].text == "<") skipAngles(end, close).let { if (it == end) end + 1 else it } else end + 1
      val colon = (i until end).firstOrNull { tokens[it].text == ":" }
      val nameIndex: Int?
      val type: String?
      if (isKotlin) {
        nameIndex = colon?.minus(1)
        type = colon?.let { typeText(it + 1, typeEnd(it + 1, end)) }
      } else {
        nameIndex = (i until end).lastOrNull { tokens[it].kind == Token.Kind.IDENT }
        type = nameIndex?.let { n -> (i until n).firstOrNull { tokens[it].kind == Token.Kind.IDENT && tokens[it].text !in KEYWORDS && tokens[it - 1].text != "@" }?.let { typeText(it, n) } }
      }
      if (nameIndex != null && nameIndex >= i) {
        val isProperty = classParameters && (i until nameIndex).any { tokens[it].text == "val" || tokens[it].text == "var" }
        val modifiers = (i until nameIndex).map { tokens[it].text }.filter { it in KOTLIN_MODIFIERS }
        declaration(if (isProperty) SourceDeclaration.Kind.PROPERTY else SourceDeclaration.Kind.PARAMETER, i, nameIndex, end, modifiers, owner,
                    if (isProperty) owner.members else owner.parameters, type)
      }
      i = end + 1
    }
  }

  private fun parseJavaMember(start: Int, typeIndex: Int, to: Int, modifiers: List<String>, owner: SourceDeclaration,
                              out: MutableList<SourceDeclaration>): Int? {
    if (tokens[typeIndex].kind != Token.Kind.IDENT && tokens[typeIndex].text != "<") return null
    var i = skipAngles(typeIndex, to)
    val isConstructor = tokens[i].text == owner.name && tokens.getOrNull(i + 1)?.text == "("
    val typeStart = i
    if (!isConstructor) {
      i = typeEnd(i, to)
      while (tokens.getOrNull(i)?.text == "[") i += 2
    }
    val nameIndex = i.takeIf { tokens.getOrNull(it)?.kind == Token.Kind.IDENT } ?: return null
    val type = if (isConstructor) null else typeText(typeStart, nameIndex)
    if (tokens.getOrNull(nameIndex + 1)?.text == "(") {
      val paramsEnd = matching(nameIndex + 1, to)
      i = paramsEnd + 1
      while (i < to && tokens[i].text != "{" && tokens[i].text != ";") i++
      val end = if (i < to && tokens[i].text == "{") matching(i, to) + 1 else i + 1
      val method = declaration(SourceDeclaration.Kind.FUNCTION, start, nameIndex, end, modifiers, owner, out, type)
      parseParameters(nameIndex + 1, paramsEnd, method, classParameters = false)
      return end
    }
    i = nameIndex
    while (i < to && tokens[i].text != ";") i = if (tokens[i].text in setOf("(", "[", "{")) matching(i, to) + 1 else i + 1
    declaration(SourceDeclaration.Kind.FIELD, start, nameIndex, i + 1, modifiers, owner, out, type)
    return i + 1
  }

  /** The innermost declaration whose text holds [offset]. */
  fun declarationAt(offset: Int): SourceDeclaration? {
    var found: SourceDeclaration? = null
    var candidates: List<SourceDeclaration> = declarations
    while (true) {
      val next = candidates.firstOrNull { offset >= it.textRange.startOffset && offset < it.textRange.endOffset } ?: return found
      found = next
      candidates = next.members + next.parameters
    }
  }

  // In the IDE this gives the leaf token, whitespace and comments included. Here only an
  // identifier gives a leaf, and it is a new SourceIdentifier on each call. Other tokens give the
  // enclosing declaration or the file, and an offset between tokens gives null.
  override fun findElementAt(offset: Int): PsiElement? {
    val token = tokens.firstOrNull { offset >= it.start && offset < it.end } ?: return null
    return if (token.kind == Token.Kind.IDENT) SourceIdentifier(this, token) else declarationAt(offset) ?: this
  }

  override fun findReferenceAt(offset: Int): PsiReference? {
    var token = tokens.firstOrNull { offset >= it.start && offset < it.end } ?: return null
    if (token.kind == Token.Kind.STRING && isKotlin) token = templateIdentifier(token, offset) ?: return null
    if (token.kind != Token.Kind.IDENT || token.text in (if (isKotlin) KOTLIN_HARD_KEYWORDS else KEYWORDS) ||
      token.start in declarationNameTokens) return null
    return SourceIdentifier(this, token).reference
  }

  /** The identifier at [offset] in a `$name` or `${...}` template of the Kotlin string [string]. */
  private fun templateIdentifier(string: Token, offset: Int): Token? {
    fun isPart(c: Char) = c.isLetterOrDigit() || c == '_'
    if (!isPart(source[offset])) return null
    var start = offset
    while (start > string.start && isPart(source[start - 1])) start--
    var end = offset
    while (end < string.end && isPart(source[end])) end++
    val inBraces = source.lastIndexOf("\${", offset).let { it >= string.start && source.lastIndexOf('}', offset) < it }
    if (source[start - 1] != '$' && !inBraces) return null
    return Token(Token.Kind.IDENT, source.substring(start, end), start, false)
  }

  companion object {
    val EXTENSIONS = setOf("kt", "kts", "java")
  }
}

/**
 * presentableText is the type exactly as written in the source, qualified names and spacing kept,
 * where the IDE shortens and normalises it.
 */
class SourceType(override val presentableText: String) : PsiType

/** A class, interface, object, function, property, field or parameter. */
open class SourceDeclaration(
  private val file: SourceFile,
  override val parent: SourceDeclaration?,
  val kind: Kind,
  override val name: String,
  val modifiers: List<String>,
  val typeText: String?,
  override val textRange: TextRange,
  override val textOffset: Int,
) : PsiNamedElement, PsiVariable, PsiModifierListOwner {
  enum class Kind(val isClass: Boolean) {
    CLASS(true), INTERFACE(true), OBJECT(true), COMPANION_OBJECT(true), ENUM(true), FUNCTION(false), PROPERTY(false),
    FIELD(false), PARAMETER(false)
  }

  val members = mutableListOf<SourceDeclaration>()
  val parameters = mutableListOf<SourceDeclaration>()
  override val project: Project
    get() = file.project
  override val containingFile: PsiFile
    get() = file
  override val text: String
    get() = textRange.substring(file.source)
  /**
   * Only parameters and members are children; the IDE's tree also holds the modifier list, type,
   * body and the tokens between them.
   */
  override val children: Array<PsiElement>
    get() = (parameters + members).toTypedArray()
  override val type: PsiType
    get() = SourceType(typeText ?: "")

  /** Members, and members of members. */
  val allMembers: List<SourceDeclaration>
    get() = members.flatMap { listOf(it) + it.allMembers }

  val isPublic: Boolean
    get() = if (file.isKotlin) modifiers.none { it == "private" || it == "internal" || it == "protected" }
            else "public" in modifiers || (parent?.kind == Kind.INTERFACE && "private" !in modifiers)

  val qualifiedName: String
    get() = listOfNotNull(parent?.qualifiedName ?: file.packageName.ifEmpty { null }, name).joinToString(".")

  override fun hasModifierProperty(name: String) = if (name == PsiModifier.PUBLIC) isPublic else name in modifiers

  override fun toString() = "${kind.name.lowercase()} $qualifiedName"
}

class SourceClass(file: SourceFile, parent: SourceDeclaration?, kind: Kind, name: String, modifiers: List<String>, typeText: String?,
                  textRange: TextRange, textOffset: Int) :
  SourceDeclaration(file, parent, kind, name, modifiers, typeText, textRange, textOffset), PsiClass

class SourceParameter(file: SourceFile, parent: SourceDeclaration?, kind: Kind, name: String, modifiers: List<String>, typeText: String?,
                      textRange: TextRange, textOffset: Int) :
  SourceDeclaration(file, parent, kind, name, modifiers, typeText, textRange, textOffset), PsiParameter

/** An identifier in the code; it refers to the declaration of that name that is nearest in scope, then in the project. */
class SourceIdentifier(private val file: SourceFile, private val token: Token) : PsiNamedElement {
  override val project: Project
    get() = file.project
  override val name: String = token.text
  override val text: String = token.text
  override val textRange = TextRange(token.start, token.end)
  /**
   * The parent is the innermost enclosing declaration or the file, never an expression, unlike the
   * IDE, where an identifier sits inside the expression or reference that holds it.
   */
  override val parent: PsiElement?
    get() = file.declarationAt(token.start) ?: file
  override val children: Array<PsiElement> = emptyArray()
  override val containingFile: PsiFile = file

  override val reference: PsiReference = object : PsiReference {
    override val element: PsiElement = this@SourceIdentifier

    // Resolution goes by name alone. It checks parameters and members of the enclosing
    // declarations, innermost first, skipping the identifier's own declaration. Then it tries this
    // file's top-level declarations, then other project files' top-level ones, then any
    // non-parameter of that name. Imports, types, overloads and visibility, which the IDE's
    // resolver weighs, play no part, and the first match wins.
    override fun resolve(): PsiElement? {
      var scope = file.declarationAt(token.start)
      while (scope != null) {
        (scope.parameters + scope.members).firstOrNull { it.name == name && it.textOffset != token.start }?.let { return it }
        scope = scope.parent
      }
      file.allDeclarations.firstOrNull { it.name == name && it.parent == null }?.let { return it }
      val projectFiles = projectSourceFiles()
      return projectFiles.flatMap { it.children.filterIsInstance<SourceDeclaration>() }.firstOrNull { it.name == name }
             ?: (listOf(file) + projectFiles).flatMap { it.allDeclarations }.firstOrNull { it.name == name && it.kind != SourceDeclaration.Kind.PARAMETER }
    }
  }

  /**
   * Each call walks the project folder on disk, skipping folders whose name starts with a dot or
   * is build, and keeps only files the PsiManager maps to SourceFile; the IDE answers such lookups
   * from its indexes instead.
   */
  private fun projectSourceFiles(): List<SourceFile> {
    val base = project.basePath ?: return emptyList()
    return File(base).walkTopDown().onEnter { !it.name.startsWith(".") && it.name != "build" }
      .filter { it.isFile && it.extension in SourceFile.EXTENSIONS }
      .mapNotNull { LocalFileSystem.getInstance().findFileByIoFile(it) }
      .mapNotNull { PsiManager.getInstance(project).findFile(it) as? SourceFile }
      .filter { it !== file }
      .toList()
  }
}
