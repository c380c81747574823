/*
 * Connects visual lint to the agent. RenderComposePreviewTool is the tool the model calls with a
 * file path and a composable name, and each call gets a VisualLintToolHandler built from the
 * context and arguments. VisualLintToolProvider gathers the issues that lint reports for the
 * current UI-check variant. formatString turns each issue into a numbered line of the answer.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintIssueProvider
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.intellij.openapi.project.Project
import com.android.studio.ml.icons.AndroidToolIcon
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import kotlinx.serialization.Serializable

@Serializable
data class ComposePreviewToolArgs(
  @ToolArgument("The absolute path of the Kotlin file holding the preview.") val filePath: String,
  @ToolArgument("The name of the @Preview composable function.") val composableName: String,
)

/** Collects the visual-lint issues of the UI-check variant being analysed ([uiCheckInstanceId]). */
class VisualLintToolProvider(project: Project) : VisualLintIssueProvider(project) {
  /**
   * Holds the issues of the current variant only; it is emptied whenever uiCheckInstanceId is set.
   */
  private val current = mutableListOf<VisualLintRenderIssue>()

  override var uiCheckInstanceId: String? = null
    set(value) {
      field = value
      // Every set clears the list, even to the same id or to null, so issues of one variant never
      // mix with another's.
      current.clear()
    }

  /**
   * Returns a copy, so later additions or clears don't change a list already handed out.
   */
  val issues: List<VisualLintRenderIssue>
    get() = current.toList()

  override fun addAllIssues(issues: List<VisualLintRenderIssue>) {
    // Appends without removing duplicates, so an issue reported twice is listed twice.
    current += issues
  }
}

/** One line of the tool's answer: the issue numbered by [idx] + 1, with the configuration it was found in. */
fun formatString(issue: VisualLintRenderIssue, project: Project, idx: Int): String =
  "${idx + 1}. ${issue.summary}: ${issue.description}" + (issue.configurationName?.let { " (in $it)" } ?: "")

/** Renders a `@Preview` composable in the UI-check configurations and lists its visual-lint issues. */
@ToolDescription(
  summary = "Renders a Compose preview and checks it for visual lint issues",
  description = "Renders the @Preview composable on phones, foldables, tablets, desktops, in landscape and with a large font, " +
    "and lists the visual lint issues found, such as text lines that are too long or buttons that are too wide.",
)
@ToolResult(description = "The numbered visual lint issues, or \"No issues found\".")
class RenderComposePreviewTool : Tool<ComposePreviewToolArgs> {
  // The name the model calls the tool by.
  override val name = "render_compose_preview"
  override val icon = AndroidToolIcon.DEVICE

  // Shown in the chat while the call runs, through ToolIconAndTitle.
  override fun getRunningDisplayText(args: ComposePreviewToolArgs) = "Rendering ${args.composableName}"

  override fun getCompletedDisplayText(args: ComposePreviewToolArgs) = "Rendered ${args.composableName}"

  // Builds a new handler for every call.
  override fun createHandler(context: ToolContext, args: ComposePreviewToolArgs) = VisualLintToolHandler(context, args)
}
