// Stand-in for the agent chat's prompt commands: `prompt NAME [ARGS]` builds a prompt provider's prompt and prints
// it, `sharing on|off` sets whether prompts may carry the project's files.
package com.intellij.idea

import com.android.studio.ml.ablue.DeviceInteractionAgentPromptProvider
import com.android.studio.ml.designer.compose.preview.agents.FixRenderIssueAgentPromptProvider
import com.android.studio.ml.designer.compose.preview.agents.FixVisualLintIssuesAgentPromptProvider
import com.android.studio.ml.designer.compose.preview.agents.GenerateComposePreviewAgentPromptProvider
import com.android.studio.ml.designer.compose.preview.agents.MatchUiToTargetImagePromptProvider
import com.android.studio.ml.designer.compose.preview.agents.ScreenshotToCodeAgentPromptProvider
import com.android.studio.ml.designer.compose.preview.agents.TransformPreviewAgent
import com.android.studio.ml.npa.SimpleNewProjectAgentPromptProvider
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.google.aiplugin.agents.prompts.PromptProvider

/** The prompt providers by name, each made from the words after its name. */
val promptProviders: Map<String, (List<String>) -> PromptProvider> = mapOf(
  "DeviceInteractionAgentPromptProvider" to { _ -> DeviceInteractionAgentPromptProvider() },
  "FixRenderIssueAgentPromptProvider" to { a -> FixRenderIssueAgentPromptProvider(a.flag()) },
  "FixVisualLintIssuesAgentPromptProvider" to { a -> FixVisualLintIssuesAgentPromptProvider(a.flag(), a.getOrElse(1) { "" }, a.getOrElse(2) { "" }) },
  "GenerateComposePreviewAgentPromptProvider" to { _ -> GenerateComposePreviewAgentPromptProvider() },
  "MatchUiToTargetImagePromptProvider" to { a -> MatchUiToTargetImagePromptProvider(a.flag()) },
  "ScreenshotToCodeAgentPromptProvider" to { a -> ScreenshotToCodeAgentPromptProvider(a.flag()) },
  "SimpleNewProjectAgentPromptProvider" to { a -> SimpleNewProjectAgentPromptProvider(a.joinToString(" ")) },
  "TransformPreviewAgent" to { a -> TransformPreviewAgent.createPromptProvider(a.flag()) },
)

private fun List<String>.flag() = firstOrNull().toBoolean()

/** Runs [command] if it is a prompt command; false if it is not one. */
fun Host.promptCommand(command: String, rest: String): Boolean {
  when (command) {
    "sharing" -> ContextSharingSettingsProvider.setContextSharingAllowed(project, rest == "on").also { out("context sharing ${if (rest == "on") "on" else "off"}") }
    "prompt" -> {
      val words = rest.split(' ').filter { it.isNotEmpty() }
      val provider = promptProviders[words.firstOrNull()] ?: return true.also { out("prompt providers: ${promptProviders.keys.joinToString()}") }
      provider(words.drop(1)).prompt(invocationContext).messages.forEach { message ->
        out("${message.role}:")
        message.chunks.forEach { out(it.text) }
        out("files used: ${message.chunks.flatMap { it.filesUsed }.joinToString { it.path }.ifEmpty { "none" }}")
      }
    }
    else -> return false
  }
  return true
}
