package com.google.aiplugin.agents.tools.plan

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler

/**
 * Handles calls to [CompleteStepTool] by updating the active [Plan]'s status.
 */
class CompleteStepHandler(val taskId: String, val args: CompleteStepToolArgs) : ToolHandler {
  /** Only updates the plan's status. */
  override suspend fun handle(): Response? {

    // An empty argument means no steps remain and skips parsing; otherwise literal \n escapes
    // become real newlines before parsing.
    val remainingSteps =
      if (args.remainingSteps.isEmpty()) Plan(emptyList()) else parsePlan(args.remainingSteps.replace("\\n", "\n"))

    // A null parse result is reported as an error, and the plan is left unchanged.
    if (remainingSteps == null) return Response(error = "Invalid plan Json")

    PlanManager.completeStep(taskId, remainingSteps.steps)
    return Response(status = "OK")
  }
}
