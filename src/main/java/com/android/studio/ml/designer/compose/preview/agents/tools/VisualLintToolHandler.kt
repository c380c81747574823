/*
 * Resolves a file path and composable name into Compose preview instances, renders each one, runs
 * visual lint on the render and returns the formatted issues as a tool response. handle() drives
 * the flow: file lookup, the aiexclude check, PSI and module resolution, preview expansion, then
 * renderPreview followed by analyzeWithVisualLint for each instance. The NlModel built during
 * rendering reaches the loop only through the consumer callback, and analysis disposes both the
 * render result and the model once issues are collected. Any failure returns an error Response
 * early, and onInvoked is called only on the successful path.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.tools.idea.common.model.AccessibilityModelUpdater
import com.android.tools.idea.common.model.NlModel
import com.android.tools.idea.preview.uicheck.UiCheckModeFilter
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.uibuilder.scene.NlModelHierarchyUpdater
import com.android.tools.idea.uibuilder.scene.getAccessibilityBasedHierarchyParser
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintService
import com.android.tools.preview.ComposePreviewElementInstance
import com.android.tools.rendering.RenderResult
import com.android.tools.visuallint.VisualLintBaseConfigIssues
import com.android.utils.TraceUtils
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer
import org.jetbrains.kotlin.idea.base.util.module
import org.jetbrains.kotlin.idea.core.util.toPsiFile
import java.nio.file.Paths

class VisualLintToolHandler(
  private val context: ToolContext,
  private val args: ComposePreviewToolArgs,
  private val visualLintService: VisualLintService = VisualLintService.getInstance(context.project),
  private val onInvoked: (response: Response) -> Unit = {},
) : ToolHandler {

  // One updater instance is shared by every model analyzed in this handler.
  private val accessibilityModelUpdater = AccessibilityModelUpdater()
  private val project = context.project
  // The same provider is reused for each preview, and its instance id is reset before each
  // analysis.
  private val toolIssueProvider = VisualLintToolProvider(project)

  override suspend fun handle(): Response {
    val file =
      VfsUtil.findFile(Paths.get(args.filePath), true)
        ?: return Response(
          error = "File could not be found.",
          executionStatus = Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND,
        )

    // Excluded files end the call here, before any PSI is loaded or any rendering starts.
    if (readAction { AiExcludeService.getInstance(project).isFileExcluded(file) }) {
      return Response(
        error = "File blocked by aiexclude.",
        executionStatus = Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
      )
    }

    val psiFile =
      readAction { file.toPsiFile(project) }
        ?: return Response(
          error = "Failed to get PSI file.",
          executionStatus = Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND,
        )

    val module =
      readAction { psiFile.module } ?: return Response(error = "Failed to get module")

    val previewElements =
      createPreviewElements(psiFile, args.composableName)
        ?: return Response(
          error = "Failed to find the preview element.",
          executionStatus = Response.ToolExecutionStatus.ERROR_OCCURRED,
        )

    val issues = mutableListOf<VisualLintRenderIssue>()
    // An error in any instance returns at once, so issues gathered from earlier instances are
    // discarded.
    previewElements.forEachIndexed { index, previewElement ->
      var createdNlModel: NlModel? = null
      // Only the first instance asks for compilation, so the file is compiled at most once per
      // call.
      val shouldCompileFile = index == 0
      when (
        val response =
          renderPreview(previewElement, psiFile, module, shouldCompileFile) { nlModel ->
            nlModel.displaySettings.setDisplayName(previewElement.displaySettings.name)
            // The renderer hands out its model only through this callback, so capturing it here is
            // the only way the Success branch gets a model to analyze.
            createdNlModel = nlModel
          }
      ) {
        is ComposeRenderer.ComposeRendererResponse.Error -> {
          return Response(
            error = response.errorMessage,
            executionStatus = Response.ToolExecutionStatus.ERROR_OCCURRED,
          )
        }
        is ComposeRenderer.ComposeRendererResponse.Success -> {
          // We should never reach this line, however to be on the safe side we handle the case
          // where nlModel is null.
          val nlModel =
            createdNlModel
              ?: return Response(
                error = "An error has occurred when trying to run visual lint.",
                executionStatus = Response.ToolExecutionStatus.ERROR_OCCURRED,
              )
          // Issues from every instance are added to one list before they are deduplicated.
          issues +=
            analyzeWithVisualLint(response.renderResult, nlModel)
              ?: return Response(
                error = "An error has occurred when trying to run visual lint.",
                executionStatus = Response.ToolExecutionStatus.ERROR_OCCURRED,
              )
        }
      }
    }

    // The key is the summary joined with the description, so identical text reported by two
    // previews, for example the same overlap from two device variants, is kept once.
    val distinctIssues = issues.distinctBy { it.summary + it.description }
    val parsedIssues = parseIssues(distinctIssues)
    return Response(status = parsedIssues, executionStatus = Response.ToolExecutionStatus.OK)
      .also { onInvoked(it) }
  }

  // Uses a private class loader, includes file locations and uses the accessibility-based
  // hierarchy parser, which matches the accessibility updater set on the model before analysis.
  internal suspend fun renderPreview(
    previewElement: ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>,
    psiFile: PsiFile,
    module: Module,
    shouldCompileFile: Boolean,
    nlModelConsumer: (NlModel) -> Unit
  ): ComposeRenderer.ComposeRendererResponse {
    return ComposeRenderer.render(
      project = project,
      previewElement = previewElement,
      file = psiFile,
      module = module,
      shouldCompileFile = shouldCompileFile,
      requestPrivateClassLoader = true,
      includeFileLocation = true,
      nlHierarchyParser = getAccessibilityBasedHierarchyParser(),
      nlModelConsumer = nlModelConsumer
    )
  }

  suspend fun createPreviewElements(
    psiFile: PsiFile,
    composableName: String,
  ): Collection<ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>>? {
    // Returns null when no preview matches the name, and handle turns that into an error response.
    val previewElement =
      ComposeRenderer.findPreviewElement(psiFile, project, composableName) ?: return null
    // Expands the single matched preview into its UI-check variants, so one composable can yield
    // several renders.
    return UiCheckModeFilter.Enabled.calculatePreviews(previewElement, false)
  }

  private fun analyzeWithVisualLint(
    renderResult: RenderResult,
    nlModel: NlModel,
  ): Collection<VisualLintRenderIssue>? {
    // Tags the shared provider with this model's id before analysis writes issues into it.
    toolIssueProvider.uiCheckInstanceId = TraceUtils.getSimpleId(nlModel)
    // Aligns the render configuration's locale with the model's locale before the lint checks run.
    renderResult.renderContext?.configuration?.setLocale(nlModel.configuration.locale)
    nlModel.setModelUpdater(accessibilityModelUpdater)
    // The hierarchy has to be rebuilt from the render result before analysis, because the checks
    // read it from the model.
    NlModelHierarchyUpdater.updateHierarchy(renderResult, nlModel)
    visualLintService.analyzeAfterModelUpdate(
      toolIssueProvider,
      renderResult,
      nlModel,
      VisualLintBaseConfigIssues(),
      false,
    )
    // The issues are read before the render result, the issue providers and the model are
    // released.
    val issues = toolIssueProvider.issues
    renderResult.dispose()
    visualLintService.removeAllIssueProviders()
    Disposer.dispose(nlModel)

    return issues
  }

  private fun parseIssues(issues: Collection<VisualLintRenderIssue>): String {
    // An empty list produces a fixed message instead of an empty string.
    if (issues.isEmpty()) return "No issues found"

    // Each issue is formatted with its zero-based position, and the results are joined one per
    // line.
    return issues.mapIndexed { idx, issue -> formatString(issue, project, idx) }.joinToString("\n")
  }
}
