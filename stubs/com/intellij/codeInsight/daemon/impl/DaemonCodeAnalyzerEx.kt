// Stand-in for the IDE's code analysis: Java files are checked by the JDK's compiler, Kotlin files by the stand-in
// parser (unbalanced brackets, unterminated strings and comments).
package com.intellij.codeInsight.daemon.impl

import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.impl.SourceFile
import java.io.File
import java.net.URI
import java.nio.file.Files
import javax.tools.Diagnostic
import javax.tools.SimpleJavaFileObject
import javax.tools.JavaFileObject
import javax.tools.ToolProvider

class HighlightInfo(val startOffset: Int, val endOffset: Int, val severity: HighlightSeverity, val description: String)

object DaemonCodeAnalyzerEx {
  /**
   * Computes the highlights anew on every call, whereas the IDE's version walks the ones its
   * daemon already stored in the document's markup.
   */
  fun processHighlights(document: Document, project: Project, minSeverity: HighlightSeverity, startOffset: Int, endOffset: Int,
                        processor: (HighlightInfo) -> Boolean): Boolean {
    val file = PsiDocumentManager.getInstance(project).getPsiFile(document) as? SourceFile ?: return true
    val highlights = if (file.isKotlin) {
      file.problems.map { (offset, message) -> HighlightInfo(offset, offset + 1, HighlightSeverity.ERROR, message) }
    } else {
      compileJava(file)
    }
    return highlights.sortedBy { it.startOffset }
      .filter { it.severity >= minSeverity && it.startOffset in startOffset..endOffset }
      .all(processor)
  }

  /** The JDK compiler's diagnostics of the file's current text, with the other sources of its source root at hand. */
  private fun compileJava(file: SourceFile): List<HighlightInfo> {
    // Without a system JDK compiler, Java files report no highlights.
    val compiler = ToolProvider.getSystemJavaCompiler() ?: return emptyList()
    val packageDepth = file.packageName.split('.').count { it.isNotEmpty() }
    val sourceRoot = generateSequence(File(file.virtualFile.path).parentFile) { it.parentFile }.drop(packageDepth).firstOrNull()
    val source = object : SimpleJavaFileObject(URI.create("string:///" + file.virtualFile.name), JavaFileObject.Kind.SOURCE) {
      override fun getCharContent(ignoreEncodingErrors: Boolean) = file.source
    }
    val output = Files.createTempDirectory("javac")
    val diagnostics = mutableListOf<HighlightInfo>()
    val options = listOfNotNull("-Xlint:all", "-proc:none", "-implicit:none", "-d", output.toString()) +
      (sourceRoot?.let { listOf("-sourcepath", it.path) } ?: emptyList())
    compiler.getTask(null, null, { d ->
      if (d.source == source) {
        val severity = when (d.kind) {
          Diagnostic.Kind.ERROR -> HighlightSeverity.ERROR
          Diagnostic.Kind.WARNING, Diagnostic.Kind.MANDATORY_WARNING -> HighlightSeverity.WARNING
          else -> HighlightSeverity.INFORMATION
        }
        val start = maxOf(0, d.startPosition.toInt())
        diagnostics.add(HighlightInfo(start, maxOf(start, d.endPosition.toInt()), severity, d.getMessage(null)))
      }
    }, options, null, listOf(source)).call()
    output.toFile().deleteRecursively()
    return diagnostics
  }
}
