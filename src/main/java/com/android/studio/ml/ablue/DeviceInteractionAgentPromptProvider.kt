/*
 * Builds the device-interaction agent's prompt: the project's system prompt is expanded around
 * EXECUTE_ACTION_PROMPT, and that text becomes the single system message.
 */
package com.android.studio.ml.ablue

import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.prompts.SystemPrompt

class DeviceInteractionAgentPromptProvider : PromptProvider {
    override fun prompt(context: InvocationContext): Prompt {
        val systemPrompt = SystemPrompt(context.project)
        // Destructuring keeps the expanded text and its accompanying files together, so both are
        // passed to the message.
        val (systemPromptString, files) = systemPrompt.buildPromptWithContext(EXECUTE_ACTION_PROMPT)
        return buildPrompt(context.project) {
            systemMessage {
                text(systemPromptString, files)
            }
        }
    }
}
