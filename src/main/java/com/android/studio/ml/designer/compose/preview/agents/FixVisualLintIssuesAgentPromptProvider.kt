/*
 * Builds the system prompt for the visual-lint agent from the shared default agent prompt and
 * FixVisualLintIssuesAgent.INITIAL_INSTRUCTION, with the target composable and file filled in. It
 * checks context-sharing consent before returning the prompt. The name and path are fixed at
 * construction, so one instance always targets the same composable.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.prompts.SystemPrompt

class FixVisualLintIssuesAgentPromptProvider(
    private val includePlanningPrompt: Boolean,
    private val composableName: String,
    private val filePath: String,
) : PromptProvider {
    override fun prompt(context: InvocationContext): Prompt {
        val promptBuilder = PromptBuilderImpl(context.project)

        promptBuilder.systemMessage {
            val (prompt, files) = SystemPrompt(context.project).defaultAgent(includePlanningPrompt)
            text(prompt, files)
            // Every [COMPOSABLE_NAME] and then every [FILE_PATH] in the instruction is replaced,
            // and an empty value becomes UNKNOWN. For example, composableName "" with filePath
            // "ui/Home.kt" inserts UNKNOWN and ui/Home.kt. Because the name goes in first, a name
            // that contains the text [FILE_PATH] is itself replaced by the path.
            text(
                FixVisualLintIssuesAgent.INITIAL_INSTRUCTION.replace("[COMPOSABLE_NAME]",
                                                                     composableName.ifEmpty { "UNKNOWN" })
                    .replace("[FILE_PATH]",
                             filePath.ifEmpty { "UNKNOWN" }),
                listOf()
            )
        }
        val builtPrompt = promptBuilder.build()
        // A prompt carrying file content may only be built when the user allows context sharing.
        val usedAnyFiles = builtPrompt.messages.any { message ->
            message.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
                (message is Prompt.ContextMessage && message.files.any { file -> file.attachedByUser })
        }
        // Throws IllegalStateException only when files were used and sharing is disallowed for the
        // project.
        check(!usedAnyFiles || ContextSharingSettingsProvider.isContextSharingAllowed(context.project)) {
            "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
        }
        return builtPrompt
    }
}
