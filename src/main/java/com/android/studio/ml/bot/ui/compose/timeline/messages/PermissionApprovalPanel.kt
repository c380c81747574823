/*
 * Renders the approval prompt shown when a tool needs permissions. Three overloads narrow the
 * input step by step: an approval status, then a single request, then a flat list of requests. The
 * last overload draws one title row per request, an optional tip row with the rationale, and a
 * wrapping row of action buttons. The user's choice from those buttons is passed back through
 * onChoice.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.google.aiplugin.agents.permissions.CompositePermissionRequest
import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.permissions.PermissionRequest
import com.google.aiplugin.agents.tools.UserApprovalProvider

import org.jetbrains.jewel.bridge.medium
import org.jetbrains.jewel.bridge.small
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Typography
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Entry point for an approval status. Both missingPermissions and approvalOptions are
 * force-unwrapped, so the caller must pass only statuses where both are set; a null in either
 * throws NullPointerException before anything is drawn.
 */
@Composable
fun PermissionApprovalPanel(
    approval: UserApprovalProvider.ApprovalStatus.AskForPermission,
    onChoice: (PermissionDecision) -> Unit,
    modifier: Modifier = Modifier,
) {
    PermissionApprovalPanel(
        missingPermissions = approval.missingPermissions!!,
        approvalOptions = approval.approvalOptions!!,
        rationale = approval.rationale,
        onChoice = onChoice,
        modifier = modifier,
    )
}

@Composable
fun PermissionApprovalPanel(
    missingPermissions: PermissionRequest,
    approvalOptions: PermissionRequest.ApprovalOptions,
    rationale: String?,
    onChoice: (PermissionDecision) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A composite request is shown as its individual requests.
    val missing =
        if (missingPermissions is CompositePermissionRequest) {
            // Only the top level is flattened. A request in this list that is itself composite
            // still gets a single row.
            missingPermissions.requests
        } else {
            listOf(missingPermissions)
        }
    // Passing a List selects the overload below, which does the drawing.
    PermissionApprovalPanel(missing, approvalOptions, rationale, onChoice, modifier)
}

@Composable
fun PermissionApprovalPanel(
    missing: List<PermissionRequest>,
    approvalOptions: PermissionRequest.ApprovalOptions,
    rationale: String?,
    onChoice: (PermissionDecision) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keeps the titles, rationale and button labels out of any text selection made in the
    // surrounding timeline.
    DisableSelection {
        // Each request gets its title row; the rationale and the action buttons follow once.
        missing.forEach { request ->
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The icon comes from approvalOptions, so every request row shows the same icon.
                // If any link in the chain is null, the row shows text only.
                approvalOptions.icon?.icon?.iconKey?.let { icon ->
                    Icon(icon, null, modifier = Modifier.size(16.dp))
                }

                Text(
                    request.displayName(),
                    color = JewelTheme.globalColors.text.normal,
                    style = Typography.medium(),
                )
            }
        }

        // A null rationale omits the tip row. An empty string still draws the tip icon with empty
        // text.
        rationale?.let {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Icon(AllIconsKeys.General.Tip, null, modifier = Modifier.size(16.dp))
                // Asterisks are stripped, so "**Needed** to build" displays as "Needed to build".
                Text(
                    it.replace("*", ""),
                    color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor,
                    style = Typography.small(),
                )
            }
        }

        // The caller's modifier goes only on this actions row, and not on the panel as a
        // whole.
        FlowRow(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            content = { PermissionApprovalActions(approvalOptions, onChoice) },
        )
    }
}
