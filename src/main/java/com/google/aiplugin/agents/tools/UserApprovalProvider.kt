/*
 * Tracks whether a tool call may go ahead. A status is either a pending request for permission,
 * which may carry missing permissions, approval options and a rationale, or a final decision:
 * manual approval, automatic approval or rejection.
 */
package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.permissions.PermissionRequest

interface UserApprovalProvider {
    sealed interface ApprovalStatus {
        data class AskForPermission(
          val missingPermissions: PermissionRequest? = null,
          val approvalOptions: PermissionRequest.ApprovalOptions? = null,
          val rationale: String? = null
        ) : ApprovalStatus

        sealed interface Decision : ApprovalStatus
        object ManuallyApproved : Decision
        object AutoApproved : Decision
        object Rejected : Decision
    }


    /**
     * Suspends until a Decision exists, so it never yields AskForPermission; getApprovalStatus
     * does not suspend and may return either kind.
     */
    suspend fun waitForApprovalDecision(): ApprovalStatus.Decision

    fun getApprovalStatus(): ApprovalStatus
}
