/*
 * A tool with no arguments that captures the running device's screen with `screencap -p` over the
 * device shell. It gets the device through withExactlyOneDevice over the project's running
 * devices. The PNG bytes go back in the response and are also stored in the handler's blob flow.
 */
package com.google.aiplugin.agents.tools.device

import com.android.studio.ml.device.currentRunningDevices
import com.android.studio.ml.device.withExactlyOneDevice
import com.android.studio.ml.icons.AndroidToolIcon
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.MimeType
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.android.adblib.serialNumber
import kotlinx.coroutines.flow.MutableStateFlow

/** Takes a screenshot of the connected device's screen. */
@ToolDescription(
  summary = "Takes a screenshot of what is currently shown on the screen of the connected device",
  description = "Use this tool to see the device's screen, e.g. to check the result of an action on the device.",
)
@ToolResult(description = "The screenshot as a PNG image.")
object ScreenshotTool : Tool<NoArgs> {
  override val name = "take_screenshot"
  override val icon = AndroidToolIcon.DEVICE

  override fun getRunningDisplayText(args: NoArgs) = "Taking a screenshot"

  override fun getCompletedDisplayText(args: NoArgs) = "Took a screenshot"

  /**
   * Each call gets a new Handler, so its blob holds only this call's screenshot.
   */
  override fun createHandler(context: ToolContext, args: NoArgs): ScreenshotToolHandler = Handler(context)

  private class Handler(override val context: ToolContext) : ScreenshotToolHandler {
    // Stays null until a capture succeeds, and remains null when the device has gone.
    override val blob = MutableStateFlow<Blob?>(null)

    override suspend fun handle(): Response = withExactlyOneDevice(currentRunningDevices(context.project)) { device ->
      val connected = device.state.connectedDevice ?: return@withExactlyOneDevice Response(error = "Device disconnected unexpectedly")
      // The output is kept as raw bytes, since PNG data would be damaged by decoding it as text.
      val screenshot = Blob(connected.shellAsBytes("screencap -p"), MimeType.PNG)
      blob.value = screenshot
      // For a 150000-byte capture, the status ends with "(150000 bytes of PNG)".
      Response(status = "Screenshot of ${connected.serialNumber} (${screenshot.data.size} bytes of PNG)", blob = screenshot)
    }
  }
}
