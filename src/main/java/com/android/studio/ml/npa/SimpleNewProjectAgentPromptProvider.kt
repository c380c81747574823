/*
 * Builds the prompt for a new-project agent: a system message made of three joined instruction
 * blocks plus project context, followed by a user message that holds the app details given at
 * construction. Before returning, it throws if the prompt carries any files as context while the
 * project does not allow context sharing.
 */
package com.android.studio.ml.npa

import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.prompts.DEFAULT_SYSTEM_PROMPT
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.prompts.SystemPrompt

class SimpleNewProjectAgentPromptProvider(private val appDetails:String) : PromptProvider {
    override fun prompt(context: InvocationContext): Prompt {
        val systemPrompt = SystemPrompt(context.project)
        // Joins the default system prompt, the agent prompt and the visual requirements in that
        // order, with a blank line between each.
        val mainSystemPrompt =
            "$DEFAULT_SYSTEM_PROMPT\n\n$SIMPLE_NEW_PROJECT_AGENT_PROMPT\n\n${PromptConstants.ANDROID_AGENT_VISUAL_REQUIREMENTS}"
        // The returned pair holds the final prompt text first and the files it drew context from
        // second, and both go into the system message.
        val promptWithContext =
            systemPrompt.buildPromptWithContext(mainSystemPrompt)
        val promptText = promptWithContext.first
        val relevantFiles = promptWithContext.second

        val promptBuilder =
            PromptBuilderImpl(context.project)

        promptBuilder.systemMessage {
            text(promptText, relevantFiles)
        }
        promptBuilder.userMessage {
            // The app details are attached with an empty file list.
            text(appDetails, emptyList())
        }

        val prompt = promptBuilder.build()

        // True if any chunk of any message lists used files, or if any context message holds a
        // file the user attached.
        val anyContextFilesUsed =
            prompt.messages.any { message ->
                message.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
                        message is Prompt.ContextMessage && message.files.any { it.attachedByUser }
            }

        // A prompt that carries any file as context requires context sharing to be enabled.
        check(!anyContextFilesUsed || ContextSharingSettingsProvider.isContextSharingAllowed(context.project)) {
            "User has not enabled context sharing. This setting must be checked before building a prompt " +
                    "that used any files as context."
        }
        return prompt
    }
}
