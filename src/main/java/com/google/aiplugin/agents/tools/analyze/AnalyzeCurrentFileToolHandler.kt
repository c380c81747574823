/*
 * Reports the problems in the editor's selected file as a JSON array. handle takes a read action,
 * finds the selected text editor and its PSI file, and checks the file's exclusion status. Only
 * for ALLOWED files does it collect highlights of at least weak-warning severity across the whole
 * document and map each one to its severity, description and full line text. A missing editor, a
 * missing PSI file, an excluded file or any thrown Exception becomes an error Response instead of
 * propagating.
 */
package com.google.aiplugin.agents.tools.analyze

import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.gson.Gson
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager

class AnalyzeCurrentFileToolHandler(
  val context: ToolContext,
  val args: NoArgs
) : ToolHandler {

  /**
   * One entry of the JSON array; every entry from a call carries the same filePath.
   */
  data class AnalysisResult(
    val filePath: String,
    val severity: String,
    val description: String,
    val lineContent: String
  )

  override suspend fun handle(): Response {
    val project = context.project

    /**
     * The editor, PSI and highlight data are read in one read action, so the document cannot
     * change between reading a highlight and reading its line.
     */
    return runReadAction {
      try {
        val fileEditorManager = FileEditorManager.getInstance(project)
        val editor = fileEditorManager.selectedTextEditor
          ?: return@runReadAction Response(error = "no file open")

        val document = editor.document
        val file = PsiDocumentManager.getInstance(project).getPsiFile(document)
          ?: return@runReadAction Response(error = "could not get PSI file")

        // Apply exclusion rules
        val exclusionStatus = AiExcludeService.getInstance(context.project).getExclusionStatus(file.virtualFile)
        // Any status other than ALLOWED ends the call with an error that names the reason, before
        // any highlight is read.
        when (exclusionStatus) {
          AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS ->
            return@runReadAction Response(error = "file not in project or vcs roots")
          AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE ->
            return@runReadAction Response(error = "file blocked by aiexclude")
          AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE ->
            return@runReadAction Response(error = "file blocked by gitignore")
          AiExcludeService.ExclusionStatus.ALLOWED -> {
            // Continue with analysis
            val filePath = file.virtualFile.path

            // Get highlight infos from the editor's current highlighting session
            val highlights = getHighlightInfos(project, document)

            // Convert highlights to analysis results
            val results = getAnalysisResults(document, highlights, filePath)
            return@runReadAction Response(status = Gson().toJson(results))
          }
        }
      } catch (e: Exception) {
        // If the exception has no message, the text ends in "null", because Kotlin prints a null
        // value that way.
        Response(error = "Error analyzing file: ${e.message}")
      }
    }
  }

  private fun getHighlightInfos(project: Project, document: Document): List<HighlightInfo> {
    // Collect all highlight infos with severity >= weak warning
    val highlights = mutableListOf<HighlightInfo>()

    // The range 0 to textLength covers the whole document, and severities below WEAK_WARNING are
    // left out.
    DaemonCodeAnalyzerEx.processHighlights(
      document,
      project,
      HighlightSeverity.WEAK_WARNING,
      0,
      document.textLength
    ) { highlightInfo ->
      highlights.add(highlightInfo)
      // Returning true keeps the iteration going, so every matching highlight is collected.
      true
    }

    return highlights
  }

  private fun getAnalysisResults(document: Document, highlights: List<HighlightInfo>, filePath: String): List<AnalysisResult> {
    return highlights.map { highlight ->
      val lineNumber = document.getLineNumber(highlight.startOffset)
      val lineStart = document.getLineStartOffset(lineNumber)
      val lineEnd = document.getLineEndOffset(lineNumber)
      val lineContent = document.getText(TextRange(lineStart, lineEnd))

      AnalysisResult(
        filePath = filePath,
        severity = highlight.severity.displayName,
        description = highlight.description,
        lineContent = lineContent,
      )
    }
  }
}
