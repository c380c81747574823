/*
 * Defines an agent tool that keeps model-supplied summaries in memory. Each call gets a handler
 * that appends its arguments to generatedSummaries and reports OK, so the list grows by one entry
 * per handled call, in call order.
 */
package com.android.studio.ml.agentsmd

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import kotlinx.serialization.Serializable

@ToolDescription(summary = "Save summary of codebase information", examples = [])
class SaveSummaryTool : Tool<SaveSummaryTool.Args> {
    override val name = "save_summary"

    /**
     * Duplicate titles or summaries are kept as separate entries, and nothing here clears the
     * list.
     */
    val generatedSummaries = mutableListOf<Args>()

    override fun getRunningDisplayText(args: Args) = "Saving codebase summary"
    override fun getCompletedDisplayText(args: Args) = "Saved codebase summary"

    /**
     * The handler captures args, and nothing is saved until handle() runs.
     */
    override fun createHandler(context: ToolContext, args: Args): ToolHandler = object : ToolHandler {
        override suspend fun handle(): Response {
            generatedSummaries.add(args)
            return Response(executionStatus = Response.ToolExecutionStatus.OK)
        }
    }

    /**
     * Both fields are required non-null strings.
     */
    @Serializable
    data class Args(@ToolArgument(description = "Summary title") val title: String, @ToolArgument(description = "Summary content in MarkDown file format") val summary: String)
}
