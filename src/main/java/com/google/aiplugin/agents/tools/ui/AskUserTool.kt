/*
 * Declares the ask_user tool's arguments, nested in AskUserTool: the question, the answer type as
 * a plain string, and the options offered.
 */
package com.google.aiplugin.agents.tools.ui

import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The `ask_user` tool's arguments: a question with predefined options. */
class AskUserTool {
  @Serializable
  data class Args(
    @ToolArgument("The question to ask the user.") val question: String,
    @ToolArgument("single_choice or multi_choice.") val answer_type: String,
    @ToolArgument("The options the user chooses from.") val options: List<String>,
  )
}
