/*
 * Defines a tool that uses the same name, ask_user, and the same argument type as AskUserTool,
 * while its status text reports auto-approval. The annotation supplies the summary, guidance and
 * call examples the model is given. createHandler wraps each call's arguments in an
 * AskUserToolHandler, and restoreHandler rebuilds nothing for stored calls.
 */
package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ui.AskUserTool
import com.intellij.openapi.project.Project

object EvalTools {
  @ToolDescription(
    summary = "Asks the user a question with a set of predefined options and returns the answer.",
    description =
      "This tool is useful when you need to gather specific information from the user, and you can " +
        "provide a set of predefined options for them to choose from." +
        "Prefer this tool over asking the user directly questions when there is a limited set of possible answers. " +
        "Using this tool is easier for the user to answer.",
    instructions =
      "Prefer this tool to asking open ended questions. When possible, just come up with a few options to give to the user.",
    examples =
      [
        "ask_user(question = \"What do you want to call the new file name?\", answer_type = \"single_choice\", options = [\"ic_home\", \"ic_start\", \"ic_main\"])",
        "ask_user(question = \"Which styles would you like to apply?\", answer_type = \"multi_choice\", options = [\"Italic\", \"Bold\", \"Larger font\"])",
      ],
  )
  class FakeAskUserTool: Tool<AskUserTool.Args> {
    /**
     * Calls in the annotation's examples are written against this name, so it has to stay ask_user
     * for them to match.
     */
    override val name: String = "ask_user"

    override fun getStatusMessage(): String? {
      return "Auto-approving..."
    }

    /**
     * The ToolContext is not passed on, so the handler is built from the call's arguments alone.
     */
    override fun createHandler(context: ToolContext, args: AskUserTool.Args): ToolHandler {
      return AskUserToolHandler(args)
    }

    override fun restoreHandler(
      project: Project,
      args: AskUserTool.Args,
      response: Response,
      metadata: ToolCallMetadata,
    ): ToolHandler? {
      // Returns null whatever the stored response and metadata are.
      return null
    }
  }
}
