package com.google.aiplugin.agents.tools.ui

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.Serializable

/** Asks the user a question with predefined options; the chat shows them and answers through [Handler.answer]. */
@ToolDescription(
  summary = "Asks the user a question with predefined options and waits for the answer.",
  description = "The user picks one option (answer_type single_choice) or several (multi_choice); the answer is their choice.",
)
class AskUserTool : Tool<AskUserTool.Args> {
  override val name = "ask_user"

  override fun getRunningDisplayText(args: Args) = "Asking: ${args.question}"

  override fun getCompletedDisplayText(args: Args) = "Asked: ${args.question}"

  override fun createHandler(context: ToolContext, args: Args) = Handler(args)

  /** Waits until the user's choice among [args]' options is given to [answer]. */
  class Handler(val args: Args) : ToolHandler {
    private val choice = CompletableDeferred<String>()

    fun answer(text: String) = choice.complete(text)

    override suspend fun handle() = Response(status = choice.await())
  }

  @Serializable
  data class Args(
    @ToolArgument("The question to ask the user.") val question: String,
    @ToolArgument("single_choice or multi_choice.") val answer_type: String,
    @ToolArgument("The options the user chooses from.") val options: List<String>,
  )
}
