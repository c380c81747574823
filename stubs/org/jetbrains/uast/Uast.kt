// Stand-in for UAST: a language-neutral tree of the project's Kotlin and Java files, built over the stand-in PSI
// (SourceFile's declarations and SourceExpression's calls, references, lambdas and comments).
package org.jetbrains.uast

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiType
import com.intellij.psi.PsiTypes
import com.intellij.psi.impl.SourceDeclaration
import com.intellij.psi.impl.SourceExpression
import com.intellij.psi.impl.SourceExpression.Kind
import com.intellij.psi.impl.SourceFile
import com.intellij.psi.impl.SourceType
import com.intellij.psi.impl.Token
import com.intellij.psi.impl.bodyOf
import com.intellij.psi.impl.commentsBefore
import com.intellij.psi.impl.initializerType
import org.jetbrains.kotlin.psi.KtObjectDeclaration
import org.jetbrains.uast.internal.acceptList
import org.jetbrains.uast.visitor.AbstractUastVisitor

abstract class UElement(open val sourcePsi: PsiElement?, val uastParent: UElement?) {
  open val javaPsi: PsiElement?
    get() = sourcePsi
  open val comments: List<UComment>
    get() = emptyList()

  abstract fun accept(visitor: AbstractUastVisitor)

  /** Visits this element with [visit], then its [children] unless [visit] returned true, then [after]. */
  protected fun <T : UElement> T.visiting(visit: (T) -> Boolean, after: (T) -> Unit, children: () -> Unit) {
    if (!visit(this)) children()
    after(this)
  }
}

/** The UAST element of a file, or null for other PSI. */
fun PsiElement.toUElement(): UElement? = (this as? SourceFile)?.let { UFile(it) }

class UFile(override val sourcePsi: SourceFile) : UElement(sourcePsi, null) {
  val packageName: String = sourcePsi.packageName

  /** The file's classes, and for Kotlin top-level functions and properties the class that holds them. */
  val classes: List<UClass> by lazy {
    val (types, others) = sourcePsi.children.filterIsInstance<SourceDeclaration>().partition { it.kind.isClass }
    // The holder of top-level members has no name here, while Kotlin UAST's file facade class is
    // named after the file, such as FooKt.
    types.map { UClass(it, it.members, this) } + listOfNotNull(others.takeIf { it.isNotEmpty() }?.let { UClass(null, it, this) })
  }

  override fun accept(visitor: AbstractUastVisitor) = visiting(visitor::visitFile, visitor::afterVisitFile) { classes.acceptList(visitor) }
}

/** A declaration; two are equal when they stand for the same PSI declaration. */
abstract class UDeclaration(protected val declaration: SourceDeclaration?, parent: UElement?) : UElement(declaration, parent) {
  override val javaPsi: PsiElement?
    get() = declaration
  override val comments: List<UComment>
    get() = declaration?.let { d -> (d.containingFile as SourceFile).commentsBefore(d).map { UComment(it, this) } }.orEmpty()

  override fun equals(other: Any?) = other is UDeclaration && other.javaClass == javaClass && other.declaration == declaration && declaration != null

  override fun hashCode() = declaration?.hashCode() ?: super.hashCode()
}

/** A class, interface or object; one without [sourcePsi] is the synthetic holder of a Kotlin file's top-level members. */
class UClass(declaration: SourceDeclaration?, private val members: List<SourceDeclaration>, parent: UElement?) :
  UDeclaration(declaration, parent) {
  override val sourcePsi: PsiElement?
    get() = declaration?.let { if (it.kind.name.endsWith("OBJECT") && (it.containingFile as SourceFile).isKotlin) KtObjectDeclaration(it) else it }
  val name: String?
    get() = declaration?.name
  val isInterface: Boolean
    get() = declaration?.kind == SourceDeclaration.Kind.INTERFACE
  val uastDeclarations: List<UDeclaration> by lazy {
    members.mapNotNull {
      when {
        it.kind.isClass -> UClass(it, it.members, this)
        it.kind == SourceDeclaration.Kind.FUNCTION -> UMethod(it, this)
        it.kind == SourceDeclaration.Kind.PROPERTY || it.kind == SourceDeclaration.Kind.FIELD -> UField(it, this)
        else -> null
      }
    }
  }

  override fun accept(visitor: AbstractUastVisitor) = visiting(visitor::visitClass, visitor::afterVisitClass) { uastDeclarations.acceptList(visitor) }
}

abstract class UVariable(declaration: SourceDeclaration, parent: UElement?) : UDeclaration(declaration, parent) {
  val name: String
    get() = declaration!!.name
}

class UField(declaration: SourceDeclaration, parent: UElement?) : UVariable(declaration, parent) {
  private val initializer by lazy { (declaration.containingFile as SourceFile).bodyOf(declaration)?.first.orEmpty() }

  /** The declared type, or for a Kotlin property without one the type its initializer shows. */
  val type: PsiType
    get() = SourceType(declaration!!.typeText ?: (declaration.containingFile as SourceFile).initializerType(declaration).orEmpty())

  override fun accept(visitor: AbstractUastVisitor) =
    visiting(visitor::visitField, visitor::afterVisitField) { initializer.map { convert(it, this) }.acceptList(visitor) }
}

class UParameter(declaration: SourceDeclaration, parent: UElement?) : UVariable(declaration, parent) {
  override fun accept(visitor: AbstractUastVisitor) = visiting(visitor::visitParameter, visitor::afterVisitParameter) {}
}

class UMethod(declaration: SourceDeclaration, parent: UClass) : UDeclaration(declaration, parent) {
  private val body by lazy { (declaration.containingFile as SourceFile).bodyOf(declaration) }
  private val isKotlin = (declaration.containingFile as SourceFile).isKotlin
  val name: String = declaration.name
  /**
   * A Kotlin constructor never counts here, while Kotlin UAST gives a class's constructors as
   * UMethods whose isConstructor is true.
   */
  val isConstructor: Boolean = !isKotlin && declaration.typeText == null && declaration.name == parent.name
  val uastParameters: List<UParameter> by lazy { declaration.parameters.map { UParameter(it, this) } }

  /** The declared result type; void for `void`, `Unit` and Kotlin block bodies without one; null for constructors. */
  val returnType: PsiType?
    get() = when (val type = declaration!!.typeText) {
      // A Kotlin function with an expression body and no declared type gets null here, where
      // Kotlin UAST gives the inferred type.
      null -> if (isKotlin && body?.second != false) PsiTypes.voidType() else null
      "void", "Unit" -> PsiTypes.voidType()
      else -> SourceType(type)
    }
  val uastBody: UExpression? by lazy { body?.let { UBlockExpression(it.first, this) } }

  override fun accept(visitor: AbstractUastVisitor) = visiting(visitor::visitMethod, visitor::afterVisitMethod) {
    uastParameters.acceptList(visitor)
    uastBody?.accept(visitor)
  }
}

abstract class UExpression(override val sourcePsi: SourceExpression?, parent: UElement?) : UElement(sourcePsi, parent)

/** The UAST element of [e], whose parent is [parent]; a call gets [receiver]. */
internal fun convert(e: SourceExpression, parent: UElement, receiver: UExpression? = null): UExpression = when (e.kind) {
  /**
   * Any kind not listed becomes a plain block of its operands, where UAST has its own element
   * types for literals, binary expressions and the like.
   */
  Kind.CALL, Kind.CONSTRUCTOR_CALL -> UCallExpression(e, parent, receiver)
  Kind.REFERENCE -> USimpleNameReferenceExpression(e, e.nameToken!!, parent)
  Kind.QUALIFIED -> UQualifiedReferenceExpression(e, parent)
  Kind.LAMBDA -> ULambdaExpression(e, parent)
  else -> UBlockExpression(e.operands, parent, e)
}

/** A block, or any expression that only holds others. */
class UBlockExpression(expressions: List<SourceExpression>, parent: UElement?, sourcePsi: SourceExpression? = null) : UExpression(sourcePsi, parent) {
  val expressions: List<UExpression> by lazy { expressions.map { convert(it, this) } }

  override fun accept(visitor: AbstractUastVisitor) =
    visiting(visitor::visitBlockExpression, visitor::afterVisitBlockExpression) { expressions.acceptList(visitor) }
}

class UCallExpression(override val sourcePsi: SourceExpression, parent: UElement, val receiver: UExpression?) : UExpression(sourcePsi, parent) {
  val methodName: String? = sourcePsi.nameToken?.text
  val valueArguments: List<UExpression> by lazy { sourcePsi.operands.map { convert(it, this) } }
  val valueArgumentCount: Int
    get() = sourcePsi.operands.size

  /** The class a constructor call creates. */
  val classReference: USimpleNameReferenceExpression?
    get() = sourcePsi.nameToken?.takeIf { sourcePsi.kind == Kind.CONSTRUCTOR_CALL }?.let {
      USimpleNameReferenceExpression(SourceExpression(sourcePsi.containingFile as SourceFile, Kind.REFERENCE, it.let { t -> com.intellij.openapi.util.TextRange(t.start, t.end) }, it), it, this)
    }

  override fun accept(visitor: AbstractUastVisitor) =
    visiting(visitor::visitCallExpression, visitor::afterVisitCallExpression) { valueArguments.acceptList(visitor) }
}

class USimpleNameReferenceExpression(sourcePsi: SourceExpression, private val name: Token, parent: UElement) : UExpression(sourcePsi, parent) {
  val identifier: String
    get() = name.text

  fun resolve(): PsiElement? = sourcePsi!!.resolve()

  override fun accept(visitor: AbstractUastVisitor) =
    visiting(visitor::visitSimpleNameReferenceExpression, visitor::afterVisitSimpleNameReferenceExpression) {}
}

/** `receiver.selector`, where the selector is a reference or a call. */
class UQualifiedReferenceExpression(sourcePsi: SourceExpression, parent: UElement) : UExpression(sourcePsi, parent) {
  val receiver: UExpression by lazy { convert(sourcePsi.operands[0], this) }
  val selector: UExpression by lazy { convert(sourcePsi.operands[1], this, receiver) }

  override fun accept(visitor: AbstractUastVisitor) =
    visiting(visitor::visitQualifiedReferenceExpression, visitor::afterVisitQualifiedReferenceExpression) {
      receiver.accept(visitor)
      selector.accept(visitor)
    }
}

class ULambdaExpression(sourcePsi: SourceExpression, parent: UElement) : UExpression(sourcePsi, parent) {
  val body: UExpression by lazy { UBlockExpression(sourcePsi.operands, this) }

  override fun accept(visitor: AbstractUastVisitor) = visiting(visitor::visitLambdaExpression, visitor::afterVisitLambdaExpression) { body.accept(visitor) }
}

class UComment(override val sourcePsi: SourceExpression, parent: UElement) : UElement(sourcePsi, parent) {
  val text: String
    get() = sourcePsi.text

  override fun accept(visitor: AbstractUastVisitor) = visiting(visitor::visitComment, visitor::afterVisitComment) {}
}
