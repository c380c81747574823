package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.tools.ToolContext
import io.modelcontextprotocol.kotlin.sdk.client.Client

/**
 * Permission to call tools of MCP servers. Its state is a [UrlPermissionState] over `mcp://<server>/<tool>`, so a grant
 * for `mcp://<server>` covers all the tools of that server.
 */
class McpPermission(id: String, displayName: String) : Permission(id, displayName, "", BasicToolIcon.WEB) {
  override fun match(context: ToolContext, request: PermissionRequest, state: PermissionState): PermissionDecision? {
    // Returning null gives no opinion, which leaves the decision to other permissions or to the
    // user.
    if (request !is McpPermissionRequest || state !is UrlPermissionState) return null
    val decisions = request.toolUrls.map { state.getDecision(it) }
    return when {
      PermissionDecision.DENIED in decisions -> PermissionDecision.DENIED
      decisions.all { it == PermissionDecision.APPROVED } -> PermissionDecision.APPROVED
      else -> null
    }
  }

  override val defaultState: UrlPermissionState = UrlPermissionState()

  class McpPermissionRequest(val serverName: String, val toolNames: List<String>) : PermissionRequest() {
    val serverUrl = "mcp://$serverName"
    val toolUrls = toolNames.map { "$serverUrl/$it" }

    override fun displayName() = "The agent wants permission to call ${toolNames.joinToString()} of the MCP server $serverName"

    override fun associatedPermissions(context: ToolContext): List<Permission> = listOf(MCP_PERMISSION)

    override fun getApprovalOptions(context: ToolContext): ApprovalOptions {
      // A stored state of another type, such as a plain decision, is replaced by an empty
      // UrlPermissionState. The granted URLs are also removed from the excluded list, while other
      // excluded entries are kept.
      fun allow(urls: List<String>) = context.permissions.updateState(MCP_PERMISSION) { state ->
        (state as? UrlPermissionState ?: UrlPermissionState()).let { it.copy(included = it.included + urls, excluded = it.excluded - urls.toSet()) }
      }
      return ApprovalOptions(
        BasicToolIcon.WEB,
        displayName(),
        "Allow calling ${toolNames.joinToString()}?",
        createRequestRationale(context),
        listOf(
          "Accept" to { PermissionDecision.APPROVED },
          "Reject" to { PermissionDecision.DENIED },
          "Always allow ${toolNames.joinToString()}" to { allow(toolUrls); PermissionDecision.APPROVED },
          "Always allow all tools of $serverName" to { allow(listOf(serverUrl)); PermissionDecision.APPROVED },
          "Never allow tools of $serverName" to {
            // Adds the server URL to the excluded list without taking anything out of the included
            // list.
            context.permissions.updateState(MCP_PERMISSION) { state ->
              (state as? UrlPermissionState ?: UrlPermissionState()).let { it.copy(excluded = it.excluded + serverUrl) }
            }
            PermissionDecision.DENIED
          },
        ),
      )
    }

    companion object {
      fun request(client: Client, toolNames: List<String>) = McpPermissionRequest(client.serverVersion?.name ?: "unknown", toolNames)
    }
  }

  companion object {
    val MCP_PERMISSION = McpPermission("mcp.tools", "Call MCP tools")
  }
}
