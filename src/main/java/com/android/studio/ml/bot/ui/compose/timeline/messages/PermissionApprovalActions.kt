/*
 * Turns a permission request's approval options into buttons, in the order of the options list;
 * each button reports the decision its option makes.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.Composable
import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.permissions.PermissionRequest
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/** One button per approval option; a click runs the option and hands its decision to [onChoice]. */
@Composable
fun PermissionApprovalActions(approvalOptions: PermissionRequest.ApprovalOptions, onChoice: (PermissionDecision) -> Unit) {
  // Each option is a label and a function. The function runs on every click, so the decision is
  // made at click time, not when the buttons are drawn.
  approvalOptions.options.forEach { (label, choose) ->
    OutlinedButton(onClick = { onChoice(choose()) }) { Text(label) }
  }
}
