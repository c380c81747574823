/*
 * Describes the project brief that the chat's approval card shows, and the observable state the
 * card reads while the user decides.
 */
package com.android.studio.ml.bot.agents.tools.prd.approval

import androidx.compose.runtime.MutableState

/** A product requirements document the user approves before the plan is made. */
data class Prd(val title: String, val features: List<String>, val techStack: List<String>)

enum class PrdApprovalState { WAITING, APPROVED, REJECTED }

/** What the chat's PRD card shows and answers: the [prd], its [state], and the accept button. */
interface PrdApprover {
  val prd: Prd
  /**
   * A Compose state, so the card recomposes when the approval changes.
   */
  val state: MutableState<PrdApprovalState>
  val onAcceptButtonClick: () -> Unit
}
