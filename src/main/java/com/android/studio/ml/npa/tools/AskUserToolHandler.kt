/*
 * Answers ask_user questions itself, so an agent can keep running without anyone replying.
 */
package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ui.AskUserTool

/** Answers an `ask_user` question without the user, with its first option. */
class AskUserToolHandler(private val args: AskUserTool.Args) : ToolHandler {
  /**
   * With no options, the answer is an empty status.
   */
  override suspend fun handle() = Response(status = args.options.firstOrNull().orEmpty())
}
