/*
 * Renders a screenshot tool call as a row holding the tool's icon and title, followed by a "View"
 * link once the handler has produced image data. The handler's blob flow drives the link's
 * visibility, and clicking it opens those bytes in the editor of the handler context's project.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.google.aiplugin.agents.tools.device.ScreenshotToolHandler
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.testFramework.BinaryLightVirtualFile

import org.jetbrains.jewel.bridge.medium
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Typography

@Composable
fun ScreenshotToolCall(chunk: ComposeChunk.ToolCall<*>, toolHandler: ScreenshotToolHandler, modifier: Modifier = Modifier) {
  val toolContext = toolHandler.context
  // Starts as null, so the link stays hidden until the flow emits; each later emission recomposes
  // the row.
  val blob by toolHandler.blob.collectAsState(null)

  Row(
    modifier = modifier.padding(start = 8.dp),
    horizontalArrangement = Arrangement.spacedBy(6.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    ToolIconAndTitle(chunk, true)
    if (blob != null) {
      // Keeps the link text out of any enclosing text selection.
      DisableSelection {
        // Opens the captured screenshot as an in-memory PNG in the editor.
        Link(text = "View", textStyle = Typography.medium(), onClick = {
          val virtualFile = BinaryLightVirtualFile("screenshot_${chunk.toolCallId}.png", blob!!.data)
          FileEditorManager.getInstance(toolContext.project).openFile(virtualFile, true)
        })
      }
    }
  }
}
