/*
 * Exposes an agent tool that returns the UI hierarchy currently shown on a running device's
 * screen. The handler gathers the project's running devices and passes them to
 * withExactlyOneDevice. For the device handed back, it resolves the serial number and returns the
 * dump from ShellCommandUiDumpProvider as the response status. The tool takes no arguments, so the
 * device is chosen only from what is running.
 */
package com.android.studio.ml.device

import com.android.adblib.serialNumber
import com.android.sdklib.deviceprovisioner.DeviceHandle
import com.android.studio.ml.icons.AndroidToolIcon
import com.android.tools.idea.ui.uidump.ShellCommandUiDumpProvider
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription

/** Provides tooling to determine the current state of the device. */
@ToolDescription(
  summary =
    "Provides the UI hierarchy of what is currently shown on the screen in the connected device",
  description =
    """
Use this tool to get the UI hierarchy of what is currently shown on the screen in the connected
device.

The result is an XML file where each <node> element represents a UI element on screen nested
in the same parent-child relationships as the UI hierarchy.

Some of the important attributes include:
* "text": The text shown in the UI.
* "clickable": Whether this element can be interacted with by tapping on the device screen
* "scrollable": Whether this element can be scrolled
* "bounds": The bounding box of the element's top left and bottom right. This can be
used to interact with the element, such as clicking with an "adb shell input tab" command.

For all the attributes listed below, if you don't see it in the input, assume it is the value provided below.
 checkable="false"
 checked="false"
 clickable="false"
 content-desc=""
 enabled="true"
 focusable="false"
 focused="false"
 long-clickable="false"
 password="false"
 resource-id=""
 scrollable="false"
 selected="false"
 text=""
""",
  examples = [],
)
object UiStateTool : Tool<NoArgs> {
  override val name = "ui_state"
  override val icon = AndroidToolIcon.DEVICE

  override fun getRunningDisplayText(args: NoArgs) = "Reading UI state"

  override fun getCompletedDisplayText(args: NoArgs) = "Read UI state"

  override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler =
    object : ToolHandler {
      override suspend fun handle(): Response {
        val devices = currentRunningDevices(context.project)
        // The lambda receives the device picked by withExactlyOneDevice, and its result becomes
        // this handler's response.
        return withExactlyOneDevice(devices) { device -> handle(device) }
      }

      // This overload takes a device parameter and is called only from the no-argument override
      // above.
      private suspend fun handle(device: DeviceHandle): Response {
        // The device may be listed as running yet have no connected device when its state is read;
        // in that case an error response is returned and no dump is attempted.
        val serialNumber =
          device.state.connectedDevice?.serialNumber
            ?: return Response(error = "Device disconnected unexpectedly")

        // A new provider is created on every call, so this object keeps no dump state between
        // invocations.
        val uiDumpProvider = ShellCommandUiDumpProvider()

        // The dump text goes back unchanged as the status.
        return Response(status = uiDumpProvider.uiDump(context.project, serialNumber),)
      }
    }
}
