// Stand-in for the IDE's ActionUtil: updates an action, then performs it when enabled.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

object ActionUtil {
  /** True when the action was enabled and performed. */
  fun performIfEnabled(action: AnAction, event: AnActionEvent): Boolean {
    action.update(event)
    if (!event.presentation.isEnabled) return false
    action.actionPerformed(event)
    return true
  }

  /**
   * Notifies no action listeners, unlike the IDE's, which fires beforeActionPerformed and
   * afterActionPerformed around the action.
   */
  fun performActionDumbAwareWithCallbacks(action: AnAction, event: AnActionEvent) {
    performIfEnabled(action, event)
  }
}
