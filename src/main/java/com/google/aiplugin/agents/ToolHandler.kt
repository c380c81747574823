/*
 * Contracts for handling one model tool call. A plain handler produces the response. A handler
 * that needs approval also exposes a state flow holding the latest approval status, and the
 * provider through which the user's answer is given.
 */
package com.google.aiplugin.agents

import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.UserApprovalProvider
import kotlinx.coroutines.flow.StateFlow

/** Handles one call of a [Tool]; [handle] returns the [Response] sent back to the model. */
interface ToolHandler {
  /**
   * A null return means the handler has no Response to send.
   */
  suspend fun handle(): Response?

  /** An optional message shown with the tool call. */
  val message: String?
    get() = null
}

/** A [ToolHandler] that may ask the user for approval; the UI watches [state] and answers through [approvalProvider]. */
interface ToolHandlerWithApproval : ToolHandler {
  val state: StateFlow<DefaultToolStateWithApproval>
  val approvalProvider: SettableApprovalProvider?
}

data class DefaultToolStateWithApproval(val approvalStatus: UserApprovalProvider.ApprovalStatus? = null)

/** Arguments of a tool that takes none. */
@kotlinx.serialization.Serializable
class NoArgs

/** Data stored with a persisted tool call. */
class ToolCallMetadata
