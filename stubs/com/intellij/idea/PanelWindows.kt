// Stand-in for the agent chat's panels: with a display, a permission request and a screenshot tool call are each
// shown in a window of their own.
package com.intellij.idea

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.PermissionApprovalPanel
import com.android.studio.ml.bot.ui.compose.timeline.messages.ScreenshotToolCall
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus.AskForPermission
import com.google.aiplugin.agents.tools.device.ScreenshotToolHandler
import java.awt.GraphicsEnvironment
import java.util.UUID
import java.util.concurrent.CompletableFuture
import javax.swing.JFrame
import javax.swing.SwingUtilities

/** Shows [request] in a window until an option is clicked or the future is completed otherwise; null without a display. */
fun showPermissionWindow(request: AskForPermission): CompletableFuture<PermissionDecision>? {
  if (GraphicsEnvironment.isHeadless() || request.approvalOptions == null || request.missingPermissions == null) return null
  val choice = CompletableFuture<PermissionDecision>()
  val frame = showWindow(request.approvalOptions.title) { PermissionApprovalPanel(request, onChoice = { choice.complete(it) }) }
  choice.whenComplete { _, _ -> SwingUtilities.invokeLater { frame.dispose() } }
  return choice
}

/** Shows the call of [tool] with [args] if [handler] took a screenshot; nothing without a display. */
fun showScreenshotWindow(tool: Tool<*>, args: Any, handler: ToolHandler) {
  if (GraphicsEnvironment.isHeadless() || handler !is ScreenshotToolHandler) return
  @Suppress("UNCHECKED_CAST")
  val chunk = ComposeChunk.ToolCall(UUID.randomUUID().toString(), tool as Tool<Any>, args)
  showWindow(tool.name) { ScreenshotToolCall(chunk, handler) }
}

private fun showWindow(title: String, content: @Composable () -> Unit): JFrame {
  lateinit var frame: JFrame
  SwingUtilities.invokeAndWait {
    frame = JFrame(title).apply {
      defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
      contentPane.add(ComposePanel().apply {
        setContent { Column(Modifier.fillMaxSize().background(Color.White).padding(12.dp)) { content() } }
      })
      setSize(560, 320)
      isVisible = true
    }
  }
  return frame
}
