/*
 * Registers the approval step as an agent tool named prd_approval. A fresh call builds a
 * PrdApprovalHandler that waits for the user. A restored call wraps the stored response in a
 * RestoredPrdApprovalHandler and does not wait again. The tool also supplies a fixed status
 * message.
 */
package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.project.Project

/**
 * Tool that asks for user approval of the planner's PRD.
 */
@ToolDescription("Wait for user approval after project brief is created or updated, must stop here and wait for user's interaction.")
@ToolResult(description = "Returns a JSON object wrapping PrdApprovalArgs")
internal class PrdApprovalTool : Tool<PrdApprovalArgs> {
    override val name: String = "prd_approval"

    override fun createHandler(context: ToolContext, args: PrdApprovalArgs): PrdApprovalHandler {
        return PrdApprovalHandler(context, args)
    }

    /**
     * Project and metadata are ignored; only the saved response and the arguments are passed on.
     */
    override fun restoreHandler(project: Project,
        args: PrdApprovalArgs,
        response: Response,
        metadata: ToolCallMetadata): RestoredPrdApprovalHandler {
        return RestoredPrdApprovalHandler(response, args)
    }

    override fun getStatusMessage(): String? =
        "Waiting on plan approval..."
}
