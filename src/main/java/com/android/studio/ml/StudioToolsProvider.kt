/*
 * Supplies the agent framework with the Android tools for a project. A project's first request
 * builds the list, and later requests get the same list back, so tools that keep state, such as
 * the plan tools with their memory, keep it across calls. A request with no project gets a fresh,
 * uncached list each time.
 */
package com.android.studio.ml

import com.android.studio.ml.agentsmd.SaveSummaryTool
import com.android.studio.ml.deploy.DeployTool
import com.android.studio.ml.designer.compose.preview.agents.tools.RenderComposePreviewTool
import com.android.studio.ml.deploy.LiveEditTool
import com.android.studio.ml.device.UiStateTool
import com.android.studio.ml.device.WaitTool
import com.android.studio.ml.npa.tools.EvalTools
import com.android.studio.ml.npa.tools.GenerateImageTool
import com.android.studio.ml.npa.tools.MemoryTools
import com.android.studio.ml.npa.tools.PlanTools
import com.android.studio.ml.npa.tools.PrdApprovalTool
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.device.ScreenshotTool
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/** The Android tools: device, deploy, planner and new-project tools; one set per project, as the planner keeps its plan. */
class StudioToolsProvider : ToolsProvider {
  /**
   * Two concurrent first calls may each build a list, but the concurrent map's getOrPut stores
   * only one and both callers get that one back.
   */
  override fun getTools(project: Project?): List<Tool<*>> = project?.let { tools.getOrPut(it, ::createTools) } ?: createTools()

  /**
   * UiStateTool, WaitTool and ScreenshotTool are shared objects; every other tool, and the
   * MemoryTools behind the plan tools, is built anew for each list.
   */
  private fun createTools(): List<Tool<*>> =
    listOf(SaveSummaryTool(), DeployTool(), LiveEditTool(), UiStateTool, WaitTool, ScreenshotTool, GenerateImageTool(),
           PrdApprovalTool(), EvalTools.FakeAskUserTool(), RenderComposePreviewTool()) + PlanTools(MemoryTools()).tools

  companion object {
    /**
     * Held in the companion, so all provider instances share one cache.
     */
    private val tools = ConcurrentHashMap<Project, List<Tool<*>>>()
  }
}
