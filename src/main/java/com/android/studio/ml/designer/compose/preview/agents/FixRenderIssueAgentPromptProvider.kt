/*
 * Builds the system prompt for the render-issue agent from three texts in order: the shared
 * default agent prompt, a fixed persona and FixRenderIssueAgent.INITIAL_PROMPT. It then refuses to
 * return the prompt if any message carries files while context sharing is off. Each call starts a
 * new builder, so no state is kept between calls.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.prompts.SystemPrompt

class FixRenderIssueAgentPromptProvider(
    private val includePlanningPrompt: Boolean
) : PromptProvider {
    override fun prompt(context: InvocationContext): Prompt {
        val promptBuilder = PromptBuilderImpl(context.project)

        promptBuilder.systemMessage {
            // defaultAgent returns the prompt text paired with the files it drew on. The two later
            // text calls pass empty lists, so in this method only this call can attach files.
            val (prompt, files) = SystemPrompt(context.project).defaultAgent(includePlanningPrompt)
            text(prompt, files)
            text(
                """
Persona

You are a senior Android developer and a world-class expert in Jetpack Compose. Your mission is to write clean, performant, and pixel-perfect UI code based on design specifications.""",
                listOf()
            )
            text(
                FixRenderIssueAgent.INITIAL_PROMPT,
                listOf()
            )
        }
        val builtPrompt = promptBuilder.build()
        // A prompt carrying file content may only be built when the user allows context sharing.
        val usedAnyFiles = builtPrompt.messages.any { message ->
            message.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
                (message is Prompt.ContextMessage && message.files.any { file -> file.attachedByUser })
        }
        // check throws IllegalStateException with this message. A prompt that used no files passes
        // whatever the setting is.
        check(!usedAnyFiles || ContextSharingSettingsProvider.isContextSharingAllowed(context.project)) {
            "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
        }
        return builtPrompt
    }
}
