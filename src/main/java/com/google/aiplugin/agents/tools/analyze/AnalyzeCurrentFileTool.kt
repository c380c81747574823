/*
 * Declares an argument-free tool that reports the inspection problems in the file open in the
 * editor. The annotations give callers a summary, a usage hint and the shape of the JSON result,
 * and the class supplies the tool's name, icon and progress text. createHandler passes each call's
 * context to AnalyzeCurrentFileToolHandler, which does all the work.
 */
package com.google.aiplugin.agents.tools.analyze

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.project.Project
import kotlin.reflect.KParameter

@ToolDescription(
  summary = "Analyzes the currently open file in the editor for errors and warnings using the editor's inspections",
  instructions = "Use this tool to identify coding issues, syntax errors, and other problems in your current file."
)
@ToolResult(
  description = "Returns a JSON array of objects containing error information:\n" +
                "- severity: The severity level of the issue (ERROR, WARNING, etc.)\n" +
                "- description: A description of the issue\n" +
                "- lineContent: The content of the line containing the issue\n" +
                "Returns an empty array ([]) if no issues are found.\n" +
                "Returns error if no file is currently open."
)
class AnalyzeCurrentFileTool : Tool<NoArgs> {
  /**
   * Callers refer to the tool by this name, so renaming it changes how the tool is invoked.
   */
  override val name: String = "analyze_current_file"
  override val icon: BasicToolIcon = BasicToolIcon.ANALYZE

  /**
   * Both display strings are fixed text, because there are no arguments to show.
   */
  override fun getRunningDisplayText(args: NoArgs): String = "Analyzing current file"
  override fun getCompletedDisplayText(args: NoArgs): String = "Analyzed current file"

  /**
   * A new handler is built for every call, so no state is carried from one run to the next.
   */
  override fun createHandler(context: ToolContext, args: NoArgs) =
    AnalyzeCurrentFileToolHandler(context, args)
}
