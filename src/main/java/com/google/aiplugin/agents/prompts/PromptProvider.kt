/*
 * Lets an agent build the Prompt it starts from out of the InvocationContext it runs in.
 */
package com.google.aiplugin.agents.prompts

import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.InvocationContext

/** Builds the prompt an agent starts from. */
interface PromptProvider {
  fun prompt(context: InvocationContext): Prompt
}
