/*
 * Builds the system prompt for the Compose preview generation agent from the shared default agent
 * prompt without planning, GenerateComposePreviewAgent.PREVIEW_GENERATION_PROMPT, and fixed
 * advisory steps for verifying edits. It then applies the same context-sharing check as the other
 * providers before returning the prompt. It takes no constructor parameters, and each call builds
 * a fresh prompt from a new builder.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.prompts.SystemPrompt

class GenerateComposePreviewAgentPromptProvider(
) : PromptProvider {

    override fun prompt(context: InvocationContext): Prompt {
        val promptBuilder = PromptBuilderImpl(context.project)

        promptBuilder.systemMessage {
            // Passing false always leaves out the planning prompt. The other providers take this
            // choice as a constructor argument.
            val (prompt, files) = SystemPrompt(context.project).defaultAgent(false)
            text(prompt, files)
            text(
                GenerateComposePreviewAgent.PREVIEW_GENERATION_PROMPT, listOf()
            )
            // The verification steps name tools as plain text and cap retries at 5, and nothing in
            // this code checks those names against any tool list. The raw string is passed without
            // trimIndent, so its leading newline and trailing indentation reach the model as
            // written.
            text(
                """
### OPTIONAL, ADVISORY GUIDELINES for verifying changes

After you've made all necessary changes in the code, you need to verify these changes.

The following checks, tool calls and their order are **recommendations and not rules**. Treat this section as a set of suggested **DEFAULT BEHAVIORS**.

**Your independent, contextual reasoning is the ABSOLUTE FINAL AUTHORITY.** If you perceive that following any suggestions below would result in an unnecessary, less effective or less helpful behaviour for the user experience, you are **EXPLICITLY COMMANDED TO IGNORE AND OVERRIDE** which tools to call and in which order:

1. **Condition:** Determine whether you've edited a single file or multiple files in total.
2. **IF** you've edited more than one file: first call analyze_current_file, then second gradle_build, then third call render_compose_preview tool.
3. **ELSE IF** you've edited a single file: first call analyze_current_file, then second render_compose_preview tool.
4. **FINALLY**, if any issues are found, attempt to fix them and run these checks again. Iterate at most 5 times.

**MUST** [NEVER SKIP THIS STEP] After finishing all the processing, you must ask the user if they are satisfied with the result. If it's not satisfied, ask what should be adjusted.
    """, listOf())
        }
        val builtPrompt = promptBuilder.build()
        // A prompt carrying file content may only be built when the user allows context sharing.
        val usedAnyFiles = builtPrompt.messages.any { message ->
            message.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
                (message is Prompt.ContextMessage && message.files.any { file -> file.attachedByUser })
        }
        // Only the files from defaultAgent can trip this check here, since both other text calls
        // pass empty file lists. The ContextMessage branch covers user-attached files if such a
        // message is present.
        check(!usedAnyFiles || ContextSharingSettingsProvider.isContextSharingAllowed(context.project)) {
            "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
        }
        return builtPrompt
    }
}
