/*
 * Finds a top-level @Preview composable in a Kotlin file and renders it through the render
 * service. findPreviewElement builds the preview element from the file's PSI. render then
 * optionally compiles the file, hands the caller a model of the preview's configuration, and
 * renders the function by its short name. It returns either the render result or an error text.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.tools.configurations.Configuration
import com.android.tools.idea.common.model.NlModel
import com.android.tools.preview.ComposePreviewElementInstance
import com.android.tools.preview.PreviewDisplaySettings
import com.android.tools.rendering.RenderResult
import com.android.tools.rendering.RenderService
import com.android.tools.rendering.ViewInfo
import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer

/** Finds `@Preview` composables and renders them. */
object ComposeRenderer {
  /**
   * Callers tell the outcomes apart with is-checks; Error carries the text of the failure.
   */
  sealed class ComposeRendererResponse {
    class Error(val errorMessage: String) : ComposeRendererResponse()

    class Success(val renderResult: RenderResult) : ComposeRendererResponse()
  }

  /** Compiles [file] first when [shouldCompileFile], gives the preview's model to [nlModelConsumer] and renders it. */
  suspend fun render(
    project: Project,
    previewElement: ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>,
    file: PsiFile,
    module: Module,
    shouldCompileFile: Boolean,
    requestPrivateClassLoader: Boolean,
    includeFileLocation: Boolean,
    nlHierarchyParser: (ViewInfo) -> List<ViewInfo>,
    nlModelConsumer: (NlModel) -> Unit,
  ): ComposeRendererResponse {
    if (shouldCompileFile) {
      // Any non-null result of compile counts as the failure and is returned at once, so no model
      // is made and no render runs.
      readAction { RenderService.compile(file) }?.let { return ComposeRendererResponse.Error("Failed to compile ${file.name}: $it") }
    }
    // The consumer gets the model before rendering, so it receives it even when the render then
    // fails.
    nlModelConsumer(NlModel(previewElement.configuration))
    // Keeps only the function's short name: MainKt.GreetingPreview gives GreetingPreview.
    val name = previewElement.methodFqn.substringAfterLast('.')
    // A null render result becomes an error naming the preview and the module.
    val result = readAction { RenderService.render(file, name, previewElement.configuration, nlHierarchyParser) }
                 ?: return ComposeRendererResponse.Error("Failed to render ${previewElement.displaySettings.name} in module ${module.name}.")
    return ComposeRendererResponse.Success(result)
  }

  /** The `@Preview` function [composableName] of [psiFile], or null. */
  suspend fun findPreviewElement(psiFile: PsiFile, project: Project, composableName: String):
    ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>? = readAction {
    // Only the file's direct children are searched, so previews nested in classes or objects are
    // not found; the first element with a matching name and annotation wins.
    val function = psiFile.children.filterIsInstance<PsiNamedElement>().firstOrNull {
      // The annotation must appear before the first "fun " in the element's text; when there is no
      // "fun ", substringBefore keeps the whole text.
      it.name == composableName && it.text.orEmpty().substringBefore("fun ").contains(PREVIEW_ANNOTATION)
    } ?: return@readAction null
    // methodFqn follows the class Kotlin makes for top-level functions, so Screens.kt with
    // Greeting gives ScreensKt.Greeting; every element gets the same fixed Configuration.
    ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>(
      "${psiFile.virtualFile.name.substringBeforeLast('.')}Kt.$composableName", PreviewDisplaySettings(composableName),
      SmartPointerManager.createPointer(function), Configuration("Default", 411, 891))
  }

  private val PREVIEW_ANNOTATION = Regex("@(androidx\\.compose\\.ui\\.tooling\\.preview\\.)?Preview\\b")
}
