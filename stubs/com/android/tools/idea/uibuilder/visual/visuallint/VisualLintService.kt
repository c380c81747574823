// Stand-in for the Android IDE's visual lint: checks a rendered model's components (text lines longer than 120
// characters, buttons wider than 320dp) and hands the issues to the registered issue providers.
package com.android.tools.idea.uibuilder.visual.visuallint

import com.android.tools.idea.common.model.NlModel
import com.android.tools.rendering.RenderResult
import com.android.tools.visuallint.VisualLintBaseConfigIssues
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class VisualLintRenderIssue(val summary: String, val description: String, val configurationName: String?)

/** Receives the issues of the models it is registered for. */
abstract class VisualLintIssueProvider(val project: Project) {
  abstract var uiCheckInstanceId: String?

  abstract fun addAllIssues(issues: List<VisualLintRenderIssue>)
}

class VisualLintService private constructor() {
  private val providers = CopyOnWriteArrayList<VisualLintIssueProvider>()

  fun analyzeAfterModelUpdate(provider: VisualLintIssueProvider, result: RenderResult, model: NlModel,
                               baseConfigIssues: VisualLintBaseConfigIssues, runningInBackground: Boolean) {
    if (provider !in providers) providers += provider
    val configuration = result.renderContext?.configuration ?: model.configuration
    val charsPerLine = ((configuration.screenWidthDp - 32) / (8 * configuration.fontScale)).toInt()
    val issues = model.components.mapNotNull { view ->
      val text = view.text
      when {
        text != null && charsPerLine > 120 && text.length > 120 ->
          VisualLintRenderIssue("Text lines too long", "The text \"${text.take(30)}...\" has lines longer than 120 characters, which are hard to read.", model.displaySettings.displayName)
        view.className.endsWith("Button") && view.right - view.left > 320 ->
          VisualLintRenderIssue("Button too wide", "A button is wider than 320dp, which makes it hard to use.", model.displaySettings.displayName)
        else -> null
      }
    }
    baseConfigIssues.issues += issues.map { it.summary }
    provider.addAllIssues(issues)
  }

  fun removeAllIssueProviders() = providers.clear()

  companion object {
    private val instances = ConcurrentHashMap<Project, VisualLintService>()

    // One service per Project is kept in this static map and never removed, whereas the IDE's
    // service is a project service supplied by its container.
    fun getInstance(project: Project): VisualLintService = instances.getOrPut(project) { VisualLintService() }
  }
}
