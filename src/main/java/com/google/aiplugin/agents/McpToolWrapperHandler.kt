/*
 * Wraps one MCP tool call as an agent tool handler. It first asks for permission for the tool by
 * name through the tool context and mirrors each approval status into a state flow. Once approved,
 * it calls the tool through the project's MCP host and turns the result into a Response. Text
 * parts become the status or error, and exactly one image part becomes a blob. If the handler is
 * cancelled while permission is pending, the state is set to rejected before the cancellation
 * propagates.
 */
package com.google.aiplugin.agents

import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.MimeType
import com.google.aiplugin.agents.permissions.McpPermission
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.mcp.McpHost
import io.modelcontextprotocol.kotlin.sdk.ImageContent
import io.modelcontextprotocol.kotlin.sdk.TextContent
import io.modelcontextprotocol.kotlin.sdk.client.Client
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.io.encoding.Base64
import org.jetbrains.annotations.VisibleForTesting
import java.util.concurrent.CancellationException

class McpToolWrapperHandler(
  val context: ToolContext,
  val args: NoArgs,
  private val client: Client,
  val mcpTool: io.modelcontextprotocol.kotlin.sdk.Tool,
  val arguments: Map<String, Any?>,
) : ToolHandlerWithApproval {
  @VisibleForTesting val _state = MutableStateFlow(DefaultToolStateWithApproval())
  override val state: StateFlow<DefaultToolStateWithApproval> = _state.asStateFlow()
  override val approvalProvider: SettableApprovalProvider? =
    context.userApprovalProvider as? SettableApprovalProvider
  override suspend fun handle(): Response? {
    try {
      return tryHandle()
    } catch (e: CancellationException) {
      // Handler is cancelled, prevent the approval popup from being displayed and any further
      // response.
      val lastState = _state.value
      // Only a pending prompt is changed to Rejected, which keeps the popup from appearing after
      // cancellation. Decided statuses are left as they are, and rethrowing lets the cancellation
      // propagate.
      if (lastState.approvalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission) {
        _state.value = lastState.copy(approvalStatus = UserApprovalProvider.ApprovalStatus.Rejected)
      }
      throw e
    }
  }

  private suspend fun tryHandle(): Response {
    val mcpRequest = McpPermission.McpPermissionRequest.request(client, listOf(mcpTool.name))
    val approvalDecision =
      context.getAndWaitForPermission(
        mcpRequest,
        !StudioBotFlags.getInstance().isPermissionModelEnabled,
      ) {
        // Each status reported while waiting replaces the whole state, so observers see both the
        // prompt and its outcome.
        _state.value = DefaultToolStateWithApproval(it)
      }

    if (approvalDecision == UserApprovalProvider.ApprovalStatus.Rejected) {
      return Response(
        error = "User did not approve the MCP call (`${mcpTool.name}`)",
      )
    }

    val mcpHost = McpHost.getInstance(context.project)
    val result = mcpHost.callTool(client, mcpTool, arguments)!!

    val textContent =
      result.content
        .filterIsInstance<TextContent>()
        .joinToString("") { it.text.toString() }
        .ifEmpty { null /* use null instead of empty string */ }
    // singleOrNull gives null when there are zero or several image parts, so a result with two
    // images produces no blob.
    val imageContent = result.content.singleOrNull { it is ImageContent } as? ImageContent
    // isError is nullable, and only an explicit true counts as failure, so null is treated as
    // success. Error responses never carry the image.
    return if (result.isError == true) {
      Response(
        error = textContent ?: "An unknown error occurred.",
      )
    } else {
      val blob =
        imageContent?.let {
          // Image data arrives base64-encoded and is decoded to raw bytes. Its MIME type is passed
          // through unchanged.
          Blob(data = Base64.decode(it.data), mimeType = MimeType(it.mimeType))
        }
      Response(
        status = textContent,
        blob = blob,
        executionStatus = Response.ToolExecutionStatus.OK,
      )
    }
  }

  override val message: String?
    get() = super.message
}
