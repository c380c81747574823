package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.permissions.PermissionService
import com.intellij.openapi.project.Project

/** What a tool call runs with: the project, who approves, the permissions and the agent session. */
class ToolContext(
  val project: Project,
  val userApprovalProvider: UserApprovalProvider? = null,
  val invocationContext: InvocationContext? = null,
  val permissions: PermissionService = PermissionService.getInstance(project),
)
