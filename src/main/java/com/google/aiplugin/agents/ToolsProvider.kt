/*
 * Supplies the agent's tools through the ToolsProvider interface. The built-in provider ignores
 * the project and builds a new list of seven tool instances on every call.
 */
package com.google.aiplugin.agents

import com.google.aiplugin.agents.tools.analyze.AnalyzeCurrentFileTool
import com.google.aiplugin.agents.tools.plan.CompleteStepTool
import com.google.aiplugin.agents.tools.plan.WriteInitialPlanTool
import com.google.aiplugin.agents.tools.search.ListDeclarationsInDirectoryTool
import com.google.aiplugin.agents.tools.search.ListFilesTool
import com.google.aiplugin.agents.tools.search.ResolveSymbolTool
import com.google.aiplugin.agents.tools.vcs.GitTool
import com.intellij.openapi.project.Project

/** Provides tools to the agent; implementations are registered as `toolsProvider` extensions. */
interface ToolsProvider {
  fun getTools(project: Project?): List<Tool<*>>
}

/** The agent's own tools. */
class AgentToolsProvider : ToolsProvider {
  /**
   * Callers receive the tools in this order: file and declaration search, symbol resolution,
   * current-file analysis, git, then writing a plan and completing a step.
   */
  override fun getTools(project: Project?): List<Tool<*>> =
    listOf(
      ListFilesTool(), ListDeclarationsInDirectoryTool(), ResolveSymbolTool(), AnalyzeCurrentFileTool(), GitTool(), WriteInitialPlanTool(),
      CompleteStepTool(),
    )
}
