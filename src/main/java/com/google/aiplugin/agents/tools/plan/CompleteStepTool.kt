/*
 * Defines the complete_step tool: its display-text methods only log an error and return fixed
 * text, while createHandler takes the session id as the task id and passes it with the arguments
 * to CompleteStepHandler, which parses the remaining steps and hands them to
 * PlanManager.completeStep.
 */
package com.google.aiplugin.agents.tools.plan

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.diagnostic.Logger

/**
 * A pseudo-client-side tool for marking the currently active step of the current task's [Plan] as
 * completed.
 */
@ToolDescription(
  summary = "Marks the current step of the plan as completed and sets the remaining steps that will follow.",
  instructions =
    "Use this tool whenever you have completed the current step of the plan. " +
      "You should provide the updated list of steps that you will proceed with, which can be empty if this was the last step.",
)
@ToolResult(description = "Returns OK if the plan update succeeded, or ERROR otherwise.")
internal class CompleteStepTool : Tool<CompleteStepToolArgs> {
  override val name = "complete_step"

  override fun getRunningDisplayText(args: CompleteStepToolArgs): String {
    // Logger.error records the call at error level without stopping it, so the fixed text below is
    // still returned.
    Logger.getInstance(this::class.java).error("Should not be trying to render $name tool")
    return "Marking step as complete"
  }

  override fun getCompletedDisplayText(args: CompleteStepToolArgs): String {
    Logger.getInstance(this::class.java).error("Should not be trying to render $name tool")
    return "Marked step as complete"
  }

  override fun createHandler(context: ToolContext, args: CompleteStepToolArgs): ToolHandler {
    // The !! throws a NullPointerException when invocationContext or its sessionId is null, so a
    // handler is only created inside a session.
    val taskId = context.invocationContext?.sessionId!!
    return CompleteStepHandler(taskId, args)
  }

  companion object {
    const val NAME = "complete_step"
  }
}
