package com.google.aiplugin.agents.tools.device

import com.android.tools.idea.studiobot.Blob
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import kotlinx.coroutines.flow.StateFlow

/**
 * A [ToolHandler] that takes a screenshot using its [context] and emits it via [blob].
 */
interface ScreenshotToolHandler : ToolHandler {
  val context: ToolContext

  /**
   * Holds the latest screenshot, null until one is taken; a StateFlow always has a current value
   * that new collectors receive first.
   */
  val blob: StateFlow<Blob?>
}
