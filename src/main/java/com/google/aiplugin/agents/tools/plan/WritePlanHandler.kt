package com.google.aiplugin.agents.tools.plan

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler

/**
 * Handles calls to [WriteInitialPlanTool] by starting the active [Plan].
 */
class WritePlanHandler(val taskId: String, val args: WriteInitialPlanToolArgs) : ToolHandler {
  /** Only updates the plan. */
  override suspend fun handle(): Response? {
    // Literal \n escapes become real newlines before parsing; an unparseable plan stores nothing.
    val parsedPlan = parsePlan(args.plan.replace("\\n","\n"))
    if (parsedPlan == null) return Response(error = "Invalid plan Json")

    PlanManager.startPlan(taskId, parsedPlan)

    return Response(status = "OK")
  }
}
