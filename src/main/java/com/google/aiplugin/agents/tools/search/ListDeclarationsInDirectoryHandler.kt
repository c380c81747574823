/*
 * Lists, as JSON, the public named declarations found in each file directly inside one directory,
 * all under a read lock. handle resolves the path, then checks that it is a directory, inside the
 * project's search scope and allowed by AiExcludeService, returning an error response at the first
 * failure. It then walks each remaining file's PSI tree with a local recursive collect function. A
 * counter shared by all files caps the total number of symbols at maxResults. Files without PSI,
 * and files with no public declarations, are left out of the result.
 */
package com.google.aiplugin.agents.tools.search

import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.AiExcludeService.ExclusionStatus
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.gson.Gson
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.openapi.vfs.VirtualFileUtil
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiModifier
import com.intellij.psi.PsiModifierListOwner
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.PsiParameter
import com.intellij.psi.search.GlobalSearchScope
import kotlinx.serialization.Serializable

@Serializable
data class ListDeclarationsArgs(@ToolArgument("The absolute path of the directory whose files are searched.") val absolutePath: String)

/** Lists the public declarations of each file directly in the directory, at most [maxResults] in all. */
class ListDeclarationsInDirectoryHandler(
  val context: ToolContext,
  private val fileSystem: VirtualFileSystem,
  val args: ListDeclarationsArgs,
  private val maxResults: Int,
) : ToolHandler {
  /** A declaration's [name], its 1-based [line] and that line's text. */
  data class Symbol(val name: String, val line: Int, val declaration: String)

  /**
   * One file's name, not its path, with its symbols in tree order.
   */
  data class FileSymbols(val file: String, val symbols: List<Symbol>)

  /**
   * PSI trees and documents are read here, and the IDE requires a read lock for that.
   */
  override suspend fun handle(): Response = runReadAction {
    val project = context.project
    val dir = fileSystem.findFileByPath(args.absolutePath)
      ?: return@runReadAction Response(error = "directory not found", executionStatus = ToolExecutionStatus.ERR_FILE_NOT_FOUND)
    if (!dir.isDirectory) return@runReadAction Response(error = "$dir is not a directory")
    /**
     * Rejects directories outside the project's whole search scope before the finer exclusion
     * check.
     */
    if (!GlobalSearchScope.allScope(project).contains(dir)) {
      return@runReadAction Response(error = "directory not in project", executionStatus = ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT)
    }
    val aiExcludeService = AiExcludeService.getInstance(project)
    /**
     * The when covers every status; only ALLOWED falls through to the listing.
     */
    when (aiExcludeService.getExclusionStatus(dir)) {
      ExclusionStatus.NOT_IN_PROJECT_OR_VCS ->
        return@runReadAction Response(error = "directory not in project or vcs roots", executionStatus = ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT)
      ExclusionStatus.EXCLUDED_BY_AIEXCLUDE ->
        return@runReadAction Response(error = "directory blocked by aiexclude", executionStatus = ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE)
      ExclusionStatus.EXCLUDED_BY_GITIGNORE ->
        return@runReadAction Response(error = "directory blocked by gitignore", executionStatus = ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE)
      ExclusionStatus.ALLOWED -> {}
    }
    /**
     * This budget is shared across files, so files listed earlier use it up first; with maxResults
     * 3 and four public symbols in the first file, later files add nothing.
     */
    var remaining = maxResults
    /**
     * Only direct children are read: subdirectories and excluded files are skipped, not searched.
     */
    val result = dir.children.filter { !it.isDirectory && !aiExcludeService.isFileExcluded(it) }.mapNotNull { file ->
      val psiFile = VirtualFileUtil.findPsiFile(file, project) ?: return@mapNotNull null
      val symbols = mutableListOf<Symbol>()
      fun collect(element: PsiElement) {
        for (child in element.children) {
          // After the budget is spent the loop continues but adds nothing. Parameters and elements
          // without a name or modifier list are skipped, and a skipped element's children are
          // never visited.
          if (remaining == 0 || child is PsiParameter || child !is PsiNamedElement || child !is PsiModifierListOwner) continue
          if (child.hasModifierProperty(PsiModifier.PUBLIC)) {
            val document = psiFile.fileDocument
            // getLineNumber is 0-based, hence the line + 1 stored in the Symbol.
            val line = document.getLineNumber(child.textOffset)
            // The whole source line holding the element's text offset, trimmed, becomes the
            // declaration text.
            val declaration = document.getText(TextRange(document.getLineStartOffset(line), document.getLineEndOffset(line))).trim()
            // An element without a name is listed with an empty name.
            symbols.add(Symbol(child.name.orEmpty(), line + 1, declaration))
            remaining--
            // Only the members of public classes are public declarations.
            if (child is PsiClass) collect(child)
          }
        }
      }
      // The walk starts at the file's top-level elements.
      collect(psiFile)
      // Files that produced no symbols become null, and mapNotNull drops them.
      FileSymbols(file.name, symbols).takeIf { symbols.isNotEmpty() }
    }
    Response(Gson().toJson(result), executionStatus = ToolExecutionStatus.OK)
  }
}
