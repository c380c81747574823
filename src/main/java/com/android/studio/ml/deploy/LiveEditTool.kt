/*
 * Registers the live_edit tool, whose annotation describes changing a running app from a file path
 * and a prompt. It supplies the tool name and fixed running and completed labels. Each
 * invocation's context and arguments go to a new LiveEditToolHandler.
 */
package com.android.studio.ml.deploy

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription

@ToolDescription(
  summary = "Uses Live Edit to modify the existing running Android application with a given prompt",
  examples = ["When filePath=\"main.kt\" prompt=\"change the background color to red\", the tool will\n" +
              "modify the running application's behavior so that the UI created by main.kt will have\n" +
              "a background color red."
             ])
class LiveEditTool : Tool<LiveEditArgs> {
  override val name = "live_edit"
  /**
   * The labels ignore the arguments.
   */
  override fun getRunningDisplayText(args: LiveEditArgs) = "Running Live Edit"
  override fun getCompletedDisplayText(args: LiveEditArgs) = "Ran Live Edit"

  override fun createHandler(context: ToolContext, args: LiveEditArgs): ToolHandler {
    return LiveEditToolHandler(context, args)
  }
}
