/*
 * Exercises the new-project agent tools through a test host. The argument to host() is the text
 * fed in as the user's typed input, and project.output collects what the tools print. prd_approval
 * waits for a line reading accept and is rejected when input runs out. The other tools answer
 * without any input.
 */
package com.android.studio.ml

import com.android.studio.ml.agentsmd.SaveSummaryTool
import com.android.studio.ml.bot.agents.tools.prd.approval.PrdApprovalState
import com.android.studio.ml.bot.agents.tools.prd.approval.PrdApprover
import com.android.studio.ml.npa.tools.PrdApprovalArgs
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.TestProject
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.intellij.idea.startStudioStandIns
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class NewProjectToolsTest {
  private val prd = """{"title": "Weather", "featuresList": ["Week view"], "techStackList": ["Compose"]}"""

  @Test
  fun `prd_approval waits for accept and answers the approved state`() {
    val project = TestProject()
    // The first line, hello, is not an approval, so the tool keeps reading until accept.
    val host = project.host("hello\naccept\n")
    assertEquals("""{"state":"APPROVED"}""", host.call("prd_approval", prd)!!.status)
    assertContains(project.output, "PRD: Weather\n  features: Week view\n  tech stack: Compose\ntype accept to approve")
    assertEquals("Waiting on plan approval...", host.tool("prd_approval")!!.getStatusMessage())
  }

  @Test
  @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  fun `a restored prd_approval answers at once and one cancelled by the input's end is rejected`() {
    val project = TestProject()
    val host = project.host()
    @Suppress("UNCHECKED_CAST")
    val tool = host.tool("prd_approval") as Tool<PrdApprovalArgs>
    val args = PrdApprovalArgs("Weather", listOf("Week view"), listOf("Compose"))
    val stored = Response("""{"state":"APPROVED"}""")
    // restoreHandler rebuilds the handler from a stored response without asking the user, so its
    // state is already APPROVED and handle returns the stored response itself.
    val restored = tool.restoreHandler(host.project, args, stored, ToolCallMetadata())!!
    assertEquals(PrdApprovalState.APPROVED, (restored as PrdApprover).state.value)
    assertEquals(stored, runBlocking { restored.handle() })

    // With no input given, the live call yields no response and the output records the rejection.
    assertNull(host.call("prd_approval", prd))
    assertContains(project.output, "cancelled: PRD REJECTED")
  }

  @Test
  fun `ask_user, save_summary and wait_tool answer without the user`() {
    val host = TestProject().host()
    assertEquals("Auto-approving...", host.tool("ask_user")!!.getStatusMessage())
    assertEquals("Light", host.call("ask_user", """{"question": "Theme?", "answer_type": "single_choice", "options": ["Light", "Dark"]}""")!!.status)
    assertEquals(Response.ToolExecutionStatus.OK, host.call("save_summary", """{"title": "Code", "summary": "# App"}""")!!.executionStatus)
    assertEquals(listOf(SaveSummaryTool.Args("Code", "# App")), (host.tool("save_summary") as SaveSummaryTool).generatedSummaries)
    val start = System.nanoTime()
    assertEquals("Finished waiting for 2 seconds. We may continue next operation.", host.call("wait_tool", """{"seconds": 2}""")!!.status)
    // At least two seconds, measured in nanoseconds, must really pass.
    assertTrue(System.nanoTime() - start >= 2_000_000_000)
  }

  @Test
  fun `generate_image writes a png of the asked size into the app's drawables`() {
    startStudioStandIns()
    val project = androidProject()
    val response = project.host().call("generate_image", """{"imageName": "ic_sun", "prompt": "a sun over the sea", "width": 48, "height": 32}""")!!
    assertEquals("R.drawable.ic_sun", response.status)
    val image = ImageIO.read(File(project.dir, "app/src/main/res/drawable/ic_sun.png"))
    // The PNG has exactly the requested width and height.
    assertEquals(48 to 32, image.width to image.height)
    // A plain project with no app module gets an error and no file.
    assertEquals("No app module with a res folder found.", TestProject().host().call("generate_image", """{"imageName": "a", "prompt": "b", "width": 1, "height": 1}""")!!.error)
  }
}
