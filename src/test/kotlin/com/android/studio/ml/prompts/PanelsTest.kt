/*
 * Renders chat panels off screen with ImageComposeScene and checks them through the semantics
 * tree. Texts are gathered from every node, clicks are sent as a pointer press and release at a
 * node's centre, and drawn icons are found by scanning pixels for one colour. The permission test
 * runs a real list_files handler on a folder outside the project, waits for its approval request
 * and answers it by clicking the panel. The screenshot test uses a tool declared in this file.
 */
package com.android.studio.ml.prompts

import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.PermissionApprovalPanel
import com.android.studio.ml.bot.ui.compose.timeline.messages.ScreenshotToolCall
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.MimeType
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.TestProject
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus.AskForPermission
import com.google.aiplugin.agents.tools.device.ScreenshotToolHandler
import com.google.aiplugin.agents.tools.search.ListFilesToolArgs
import com.intellij.openapi.fileEditor.FileEditorManager
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PanelsTest {
  /**
   * Every scene is 640 by 480 pixels and is closed by the test that made it.
   */
  private fun scene(content: @Composable () -> Unit) = ImageComposeScene(640, 480, content = content)

  /**
   * Collects nodes from the merged semantics tree of every owner, so a button's label sits on the
   * clickable node itself.
   */
  private fun ImageComposeScene.nodes() = semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }

  private fun ImageComposeScene.texts() = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

  /** Presses and releases the mouse on the clickable showing [text]. */
  private fun ImageComposeScene.click(text: String) {
    // Throws NoSuchElementException when no clickable node carries exactly this text.
    val node = nodes().first { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
    sendPointerEvent(PointerEventType.Press, node.boundsInRoot.center)
    sendPointerEvent(PointerEventType.Release, node.boundsInRoot.center)
  }

  /**
   * Renders a new frame and is true if any pixel equals the given ARGB colour exactly; the whole
   * image is scanned.
   */
  private fun ImageComposeScene.shows(color: Long) = render().toComposeImageBitmap().toPixelMap().let { pixels ->
    (0 until pixels.width).any { x -> (0 until pixels.height).any { y -> pixels[x, y] == Color(color) } }
  }

  @Test
  fun `a permission request shows its title, rationale and options, and a click answers it as typing does`() {
    val project = TestProject("src/A.kt" to "class A")
    val outside = Files.createTempDirectory("outside").toFile()
    File(outside, "a").mkdirs()
    File(outside, "b").mkdirs()
    val host = project.host()
    val provider = SettableApprovalProvider()
    @Suppress("UNCHECKED_CAST")
    val tool = host.tool("list_files") as Tool<ListFilesToolArgs>
    // The folder lies outside the project, so the handler needs permission and its state emits an
    // AskForPermission request.
    val handler = tool.createHandler(ToolContext(host.project, provider, host.invocationContext), ListFilesToolArgs("${outside.path}/a")) as ToolHandlerWithApproval
    runBlocking {
      // handle runs in a child coroutine because it suspends until a choice arrives, while this
      // coroutine drives the panel.
      val response = async { handler.handle() }
      // Waits for the first state that asks for permission; that request holds the options the
      // panel shows.
      val request = handler.state.map { it.approvalStatus }.filterIsInstance<AskForPermission>().first()
      val chosen = mutableListOf<Any>()
      // Each click is recorded and forwarded to the provider, whose answer lets the pending handle
      // call finish.
      val scene = scene { PermissionApprovalPanel(request, onChoice = { chosen += it; provider.onChoice(it) }) }
      scene.render()
      val texts = scene.texts()
      assertContains(texts, request.missingPermissions!!.displayName())
      // The clickable nodes, in order, are exactly the request's options, matched by their labels.
      assertEquals(request.approvalOptions!!.options.map { it.first }, scene.nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        .map { it.config[SemanticsProperties.Text].single().text })
      assertTrue(scene.shows(0xFF1565C0), "the read icon is drawn")
      // Index 2 is the parent-folder grant; its label is checked only by prefix and suffix because
      // the middle names the folder.
      val parentFolder = request.approvalOptions!!.options[2].first
      assertTrue(parentFolder.startsWith("Allow listing ") && parentFolder.endsWith(" in the parent folder"), parentFolder)
      scene.click(parentFolder)
      assertEquals(Response.ToolExecutionStatus.OK, response.await()!!.executionStatus)
      assertEquals(1, chosen.size)
      scene.close()
      val withRationale = scene { PermissionApprovalPanel(request.copy(rationale = "Allowed in the project, but not **outside** it"), onChoice = {}) }
      withRationale.render()
      // The Markdown rationale is shown as plain text with the bold marks removed.
      assertContains(withRationale.texts(), "Allowed in the project, but not outside it")
      assertTrue(withRationale.shows(0xFFF9A825), "the tip icon is drawn")
      withRationale.close()
    }
    // The grant is the one typing 3 makes: the sibling folder is listed without asking.
    assertEquals(Response.ToolExecutionStatus.OK, project.host().call("list_files", """{"absolutePath": "${outside.path}/b"}""")!!.executionStatus)
    outside.deleteRecursively()
  }

  /**
   * A screenshot tool whose handler already holds a fixed blob typed as PNG, so the panel can be
   * shown without a device.
   */
  @ToolDescription("Takes a screenshot")
  private class ScreenshotTool : Tool<NoArgs> {
    override val name = "take_screenshot"
    override val icon = BasicToolIcon.WEB

    override fun getCompletedDisplayText(args: NoArgs) = "Took a screenshot"

    override fun createHandler(context: ToolContext, args: NoArgs) = object : ScreenshotToolHandler {
      override val context = context
      override val blob = MutableStateFlow<Blob?>(Blob(byteArrayOf(-119, 80, 78, 71), MimeType.PNG))

      override suspend fun handle() = Response(status = "ok")
    }
  }

  @Test
  fun `a screenshot call shows the tool's icon and title, and View opens the screenshot`() {
    val host = TestProject().host()
    val tool = ScreenshotTool()
    val handler = tool.createHandler(ToolContext(host.project, null, host.invocationContext), NoArgs())
    val scene = scene { ScreenshotToolCall(ComposeChunk.ToolCall("call7", tool, NoArgs()), handler) }
    scene.render()
    // The panel shows only the completed display text and a View button.
    assertEquals(listOf("Took a screenshot", "View"), scene.texts())
    assertTrue(scene.shows(0xFFAD1457), "the tool's icon is drawn")
    scene.click("View")
    val opened = FileEditorManager.getInstance(host.project).openFiles.single()
    // The opened file's name is built from the tool call id, call7.
    assertEquals("screenshot_call7.png", opened.name)
    // The file holds exactly the blob's bytes.
    assertTrue(File(opened.path).readBytes().contentEquals(handler.blob.value!!.data))
    scene.close()
  }
}
