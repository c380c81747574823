/*
 * Drives the device tools through a test host on a scratch Android project. deploy, ui_state,
 * take_screenshot and live_edit are called by name with JSON arguments, and their Response status
 * or error text is checked word for word. Emulators are started through the project's device
 * provisioner. The tests depend on the order of starts and calls, since each answer reflects the
 * devices and app running at that moment.
 */
package com.android.studio.ml

import com.android.studio.ml.device.withExactlyOneDevice
import com.android.tools.idea.deviceprovisioner.DeviceProvisionerService
import com.google.aiplugin.agents.Response
import com.intellij.idea.Host
import kotlinx.coroutines.runBlocking
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class DeviceToolsTest {
  /**
   * JSON template: the first %s is the root project name, giving moduleName MyApp.app for the
   * scratch project, and the second is the launch mode, RUN or DEBUG.
   */
  private val run = """{"targetKind": "ANDROID_APP", "moduleName": "%s.app", "launchTarget": "DEFAULT_ACTIVITY", "mode": "%s"}"""

  private fun Host.startEmulator() = DeviceProvisionerService.getInstance(project).deviceProvisioner.startEmulator()

  private fun Host.deploy(mode: String) = call("deploy", run.format("MyApp", mode))!!

  @Test
  fun `deploy runs the app, ui_state and screenshots show it and live_edit changes it`() {
    val project = androidProject()
    val host = project.host()
    host.startEmulator()
    // Before any deploy, the UI hierarchy belongs to the launcher package.
    assertContains(host.call("ui_state", "{}")!!.status!!, "package=\"com.android.launcher3\"")
    assertEquals("Successfully deployed com.example.app to the following devices emulator-5554", host.deploy("RUN").status)
    val dump = host.call("ui_state", "{}")!!.status!!
    assertContains(dump, "package=\"com.example.app\"")
    assertContains(dump, "text=\"Hello\"")
    val before = host.call("take_screenshot", "{}")!!.blob!!.data

    val file = "app/src/main/java/com/example/app/Main.kt"
    // Changes the file on disk first; the test then expects live_edit to bring both this text
    // change and the prompt's result to the running app.
    File(project.dir, file).apply { writeText(readText().replace("Text(\"Hello\")", "Text(\"Hi there\")")) }
    assertEquals("Live Edit applied \"make the background red\" to com.example.app on emulator-5554.",
                 host.call("live_edit", """{"filePath": "$file", "prompt": "make the background red"}""")!!.status)
    assertContains(host.call("ui_state", "{}")!!.status!!, "text=\"Hi there\"")
    val after = ImageIO.read(host.call("take_screenshot", "{}")!!.blob!!.data.inputStream())
    // getRGB returns ARGB, so masking with 0xFFFFFF drops the alpha byte and compares only the
    // colour of the pixel at (1, 1).
    assertEquals(0xFF0000, after.getRGB(1, 1) and 0xFFFFFF)
    assertFalse(before.contentEquals(host.call("take_screenshot", "{}")!!.blob!!.data))
    assertEquals("Successfully deployed com.example.app to the device emulator-5554", host.deploy("DEBUG").status)
  }

  @Test
  fun `launches that cannot start and edits without a running app answer errors`() {
    val host = androidProject(launcher = false).host()
    // Order matters: with no device the deploy fails before anything else. Only after an emulator
    // starts do the errors from the launcher-less manifest appear for RUN and DEBUG.
    assertEquals("Failed to deploy: No connected devices", host.deploy("RUN").error)
    host.startEmulator()
    assertEquals("Process not started", host.deploy("RUN").error)
    assertEquals("Failed to attach to process", host.deploy("DEBUG").error)
    assertEquals("Module nope not found", host.call("deploy", run.format("x", "RUN").replace("x.app", "nope"))!!.error)
    assertEquals("No running app built from app/build.gradle.kts. Deploy the app first.",
                 host.call("live_edit", """{"filePath": "app/build.gradle.kts", "prompt": "red"}""")!!.error)
    assertEquals("File nope.kt not found.", host.call("live_edit", """{"filePath": "nope.kt", "prompt": "red"}""")!!.error)
  }

  @Test
  fun `device tools need exactly one running device`() {
    val host = androidProject().host()
    val none = "No running device found. Start a device and try again."
    assertEquals(none, host.call("ui_state", "{}")!!.error)
    assertEquals(none, host.call("take_screenshot", "{}")!!.error)
    host.startEmulator()
    host.startEmulator()
    val two = "More than one running device found (2). Keep only one device running and try again."
    assertEquals(two, host.call("ui_state", "{}")!!.error)
    assertEquals(two, host.call("take_screenshot", "{}")!!.error)
    // Stopping one of the two emulators leaves exactly one device, so ui_state answers with a
    // hierarchy again.
    DeviceProvisionerService.getInstance(host.project).deviceProvisioner.stop("emulator-5554")
    assertContains(host.call("ui_state", "{}")!!.status!!, "<hierarchy")
    // withExactlyOneDevice is given a one-element list directly, so its block runs with that
    // device and the device's serial becomes the response status.
    assertEquals("emulator-5558", runBlocking { withExactlyOneDevice(listOf(host.startEmulator())) { Response(it.emulator.serialNumber) } }.status)
  }
}
