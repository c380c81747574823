/*
 * Connects the UI to a tool call that waits for approval. The UI stores a decision in a state
 * flow, and waitForApprovalDecision suspends until one is there and then consumes it.
 */
package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/** A [UserApprovalProvider] whose decision is set by the UI, through [setDecision] or [onChoice]. */
class SettableApprovalProvider(private val status: ApprovalStatus = ApprovalStatus.AskForPermission()) : UserApprovalProvider {
  /**
   * Null means that no decision is pending.
   */
  private val decision = MutableStateFlow<ApprovalStatus.Decision?>(null)

  /**
   * Resetting to null after the read makes the next wait need a new decision. A decision set
   * before the wait began is still returned.
   */
  override suspend fun waitForApprovalDecision(): ApprovalStatus.Decision =
    decision.filterNotNull().first().also { decision.value = null }

  /**
   * Always the status given at construction.
   */
  override fun getApprovalStatus(): ApprovalStatus = status

  /**
   * A second call before anyone waits replaces the first decision.
   */
  fun setDecision(value: ApprovalStatus.Decision) {
    decision.value = value
  }

  /** Ends the wait with the user's choice of an approval option. */
  fun onChoice(choice: PermissionDecision) =
    setDecision(if (choice == PermissionDecision.APPROVED) ApprovalStatus.ManuallyApproved else ApprovalStatus.Rejected)
}
