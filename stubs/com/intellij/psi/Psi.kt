// Stand-in for the IDE's PSI: the syntax tree of the project's Kotlin and Java files (see impl/SourceParser.kt).
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.impl.SourceFile
import java.util.concurrent.ConcurrentHashMap

interface PsiElement {
  val project: Project
  val text: String?
  val textRange: TextRange
  val textOffset: Int
    get() = textRange.startOffset
  val parent: PsiElement?
  val children: Array<PsiElement>
  val containingFile: PsiFile?
  val navigationElement: PsiElement
    get() = this
  /**
   * This stays true even after the file is parsed anew, where the IDE's elements turn invalid once
   * their tree is replaced.
   */
  val isValid: Boolean
    get() = true
  val reference: PsiReference?
    get() = null
}

interface PsiNamedElement : PsiElement {
  val name: String?
}

interface PsiFile : PsiNamedElement {
  val virtualFile: VirtualFile
  val viewProvider: FileViewProvider
  val fileDocument: Document

  fun findElementAt(offset: Int): PsiElement?

  fun findReferenceAt(offset: Int): PsiReference?
}

class FileViewProvider(val virtualFile: VirtualFile)

interface PsiReference {
  val element: PsiElement

  fun resolve(): PsiElement?
}

interface PsiType {
  val presentableText: String
  val canonicalText: String
    get() = presentableText
}

object PsiTypes {
  private val void = object : PsiType {
    override val presentableText = "void"
  }

  fun voidType(): PsiType = void
}

interface PsiVariable : PsiNamedElement {
  val type: PsiType
}

interface PsiModifierListOwner : PsiElement {
  fun hasModifierProperty(name: String): Boolean
}

object PsiModifier {
  const val PUBLIC = "public"
  const val PRIVATE = "private"
}

interface PsiClass : PsiNamedElement, PsiModifierListOwner

interface PsiParameter : PsiVariable

/** The PSI of each file, parsed again when its document changes. */
class PsiManager private constructor(private val project: Project) {
  private val files = ConcurrentHashMap<VirtualFile, SourceFile>()

  fun findFile(file: VirtualFile): PsiFile? {
    // Only parsed source files get a PsiFile here, where the IDE gives every file that is not a
    // directory a PsiFile, plain text included.
    if (file.isDirectory || file.extension !in SourceFile.EXTENSIONS) return null
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return null
    return files.compute(file) { _, old ->
      if (old != null && old.stamp == document.modificationStamp && old.fileDocument === document) old
      else SourceFile(project, file, document)
    }
  }

  companion object {
    private val instances = ConcurrentHashMap<Project, PsiManager>()

    fun getInstance(project: Project): PsiManager = instances.getOrPut(project) { PsiManager(project) }
  }
}

class PsiDocumentManager private constructor(private val project: Project) {
  fun getPsiFile(document: Document): PsiFile? =
    FileDocumentManager.getInstance().getFile(document)?.let { PsiManager.getInstance(project).findFile(it) }

  fun getDocument(file: PsiFile): Document = file.fileDocument

  /** Documents are parsed when their PSI is asked for, so they are always committed. */
  fun commitDocument(document: Document) {}

  fun commitAllDocuments() {}

  fun isCommitted(document: Document) = true

  companion object {
    private val instances = ConcurrentHashMap<Project, PsiDocumentManager>()

    fun getInstance(project: Project): PsiDocumentManager = instances.getOrPut(project) { PsiDocumentManager(project) }
  }
}
