/*
 * Draws the header of a tool call in the agent's chat: an optional 16 dp icon followed by the
 * tool's own text for the call. The text switches from the running wording to the completed
 * wording when the caller passes completed as true.
 */
package com.android.studio.ml.bot.ui.compose.components.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import org.jetbrains.jewel.bridge.medium
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Typography

/** The tool's icon and the text of its call: the completed text once [completed], else the running one. */
@Composable
fun <T : Any> ToolIconAndTitle(chunk: ComposeChunk.ToolCall<T>, completed: Boolean) {
  Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
    // No icon is drawn when the tool, its icon or the icon's key is null; the text then starts the
    // row.
    chunk.tool.icon?.icon?.iconKey?.let { Icon(it, null, modifier = Modifier.size(16.dp)) }
    // The tool builds the text from the call's arguments. For example, RenderComposePreviewTool
    // shows "Rendering Greeting" while it runs and "Rendered Greeting" once it is completed.
    Text(
      if (completed) chunk.tool.getCompletedDisplayText(chunk.args) else chunk.tool.getRunningDisplayText(chunk.args),
      color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor,
      style = Typography.medium(),
    )
  }
}
