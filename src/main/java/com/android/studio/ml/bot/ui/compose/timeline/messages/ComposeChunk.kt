package com.android.studio.ml.bot.ui.compose.timeline.messages

import com.google.aiplugin.agents.Tool

/** A part of an agent's message in the chat. */
sealed interface ComposeChunk {
  /** A call, [toolCallId], of [tool] with [args]. */
  class ToolCall<T : Any>(val toolCallId: String, val tool: Tool<T>, val args: T) : ComposeChunk
}
