/*
 * Defines the write_initial_plan tool, built like complete_step: createHandler uses the session id
 * as the task id and gives it with the arguments to WritePlanHandler, which turns literal \n
 * sequences into newlines, parses the plan and calls PlanManager.startPlan, or answers with an
 * error on invalid JSON.
 */
package com.google.aiplugin.agents.tools.plan

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.diagnostic.Logger

/**
 * A pseudo-client-side tool for writing the [Plan] for the current task.
 */
@ToolDescription(
  summary = "Writes the initial JSON plan. You MUST begin a task by using this tool to summarize the steps you plan to follow.",
  instructions = "Use this tool to set the initial plan for this task. The plan should be structured as the json scheme.",
)
@ToolResult(description = "Returns OK if the plan update succeeded, or ERROR otherwise.")
internal class WriteInitialPlanTool : Tool<WriteInitialPlanToolArgs> {
  override val name = "write_initial_plan"

  override fun getRunningDisplayText(args: WriteInitialPlanToolArgs): String {
    Logger.getInstance(this::class.java).error("Should not be trying to render $name tool")
    return "Creating a plan"
  }

  override fun getCompletedDisplayText(args: WriteInitialPlanToolArgs): String {
    Logger.getInstance(this::class.java).error("Should not be trying to render $name tool")
    return "Created a plan"
  }

  override fun createHandler(context: ToolContext, args: WriteInitialPlanToolArgs): ToolHandler {
    // Throws a NullPointerException if invocationContext or its sessionId is null.
    val taskId = context.invocationContext?.sessionId!!
    return WritePlanHandler(taskId, args)
  }

  companion object {
    /**
     * Holds the same string as name, reachable without an instance.
     */
    const val NAME = "write_initial_plan"
  }
}
