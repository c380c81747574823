// Stand-in for the IDE's indexing and code search diagnostics: the start's `index`, `status` and `codemap FILE`.
package com.intellij.idea

import com.google.aiplugin.rag.codemap.CodeMapUastVisitor
import com.google.aiplugin.rag.internal.RagCrawler
import com.google.aiplugin.rag.internal.RagIndexer
import com.google.aiplugin.rag.internal.RagIndexerService
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import org.jetbrains.uast.toUElement
import java.io.File

/** Runs [command] if it is a code search command; false if it is not one. */
fun Host.ragCommand(command: String, rest: String): Boolean {
  when (command) {
    "index" -> out("fed ${RagCrawler.getInstance().crawl(project, RagIndexerService.getInstance().start())} files to the index")
    "status" -> listOfNotNull(RagIndexer.getInstance()).forEach { out("${it::class.java.simpleName}: ${it.getStatus()}") }
    "codemap" -> {
      val file = LocalFileSystem.getInstance().findFileByIoFile(File(rest).let { if (it.isAbsolute) it else File(project.basePath, rest) })
      val psi = file?.let { PsiManager.getInstance(project).findFile(it) } ?: return true.also { out("no Kotlin or Java file $rest") }
      val visitor = CodeMapUastVisitor()
      runReadAction { psi.toUElement()?.accept(visitor) }
      out(visitor.getBuilder().toString().trimEnd())
    }
    else -> return false
  }
  return true
}
