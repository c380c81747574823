/*
 * Exercises the permission service: URL and file permission states, the options a request offers,
 * the decisions that stored grants and denials produce, and the rationale texts shown when an
 * earlier grant does not cover a new request. An option is a pair of a label and an action. choose
 * runs the first option whose label starts with the given text, which stores the choice and
 * returns its decision. Decisions are stored per project, so a ToolContext over a new ProjectImpl
 * for the same directory sees them. Steps within a test depend on the state left by earlier ones.
 */
package com.google.aiplugin.agents

import com.google.aiplugin.agents.permissions.FilePermission.FileOperation
import com.google.aiplugin.agents.permissions.FilePermissionRequest
import com.google.aiplugin.agents.permissions.FilePermissionState
import com.google.aiplugin.agents.permissions.PermissionDecision.APPROVED
import com.google.aiplugin.agents.permissions.PermissionDecision.ASK
import com.google.aiplugin.agents.permissions.PermissionDecision.DENIED
import com.google.aiplugin.agents.permissions.PermissionService
import com.google.aiplugin.agents.permissions.PermissionState
import com.google.aiplugin.agents.permissions.SharedPermissions
import com.google.aiplugin.agents.permissions.UrlPermissionState
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.ProjectImpl
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PermissionsTest {
  private val project = TestProject("src/A.kt" to "class A")
  /**
   * Context over the host's project; its permissions property reads and updates decisions.
   */
  private val context = ToolContext(project.host().project)
  private val url = SharedPermissions.READ_URL_PERMISSION

  private fun urlRequest(address: String) = url.request(address)

  /**
   * first throws NoSuchElementException when no option label starts with the text.
   */
  private fun choose(request: com.google.aiplugin.agents.permissions.PermissionRequest, option: String) =
    request.getApprovalOptions(context).options.first { it.first.startsWith(option) }.second()

  @Test
  fun `url options store grants and denials that decide later requests, also after a restart`() {
    // A URL with no stored decision must ask.
    assertEquals(ASK, context.permissions.getDecision(context, urlRequest("https://example.com/a")))
    // Always allowing a host approves other paths on that host, but not a different host.
    assertEquals(APPROVED, choose(urlRequest("https://example.com/a"), "Always allow example.com"))
    assertEquals(APPROVED, context.permissions.getDecision(context, urlRequest("https://example.com/b/c")))
    assertEquals(ASK, context.permissions.getDecision(context, urlRequest("https://example.org")))
    // Host grants also apply to localhost with a port.
    choose(urlRequest("http://localhost:8080/api"), "Always allow localhost")
    assertEquals(APPROVED, context.permissions.getDecision(context, urlRequest("http://localhost:8080/api")))
    // The state is replaced with one approved root. A request for that root's host alone falls
    // outside it, so the rationale names the earlier approval.
    context.permissions.updateState(url) { UrlPermissionState(listOf("https://example.net/docs")) }
    assertEquals("You've already approved https://example.net/docs, but this URL is not covered by that approval.",
                 urlRequest("https://example.net").createRequestRationale(context))
    // Grants the host again, since the updateState lambda above returned a new state that dropped
    // the earlier grant.
    choose(urlRequest("https://example.com/a"), "Always allow example.com")

    // A new project object over the same directory reads the stored grant, as after a restart.
    val restarted = ToolContext(ProjectImpl(project.dir.path))
    assertEquals(APPROVED, restarted.permissions.getDecision(restarted, urlRequest("https://example.com/x")))
    // Never allow, chosen from one request, denies all URLs: even the host granted before is now
    // denied.
    assertEquals(DENIED, choose(urlRequest("https://example.org"), "Never allow"))
    assertEquals(DENIED, context.permissions.getDecision(context, urlRequest("https://example.com/x")))
    // Allow all URLs then approves any host, overriding the earlier denial.
    choose(urlRequest("https://example.org"), "Allow all URLs")
    assertEquals(APPROVED, context.permissions.getDecision(context, urlRequest("https://any.net")))
    // A string that is not a URL gets only the generic options, with no host-specific choice.
    assertEquals(listOf("Accept", "Reject", "Allow all URLs", "Never allow accessing URLs"),
                 urlRequest("not a url").getApprovalOptions(context).options.map { it.first })
  }

  @Test
  fun `url states pick the deepest root and round trip through their serialized form`() {
    // The deepest matching root decides. /z falls only under the approved root, /x/z under the
    // denied /x, and /x/y/z under the approved /x/y, which is deeper than /x.
    val state = UrlPermissionState(listOf("https://a.com", "https://a.com/x/y"), listOf("https://a.com/x"))
    assertEquals(APPROVED, state.getDecision("https://a.com/z"))
    assertEquals(DENIED, state.getDecision("https://a.com/x/z"))
    assertEquals(APPROVED, state.getDecision("https://a.com/x/y/z"))
    assertEquals(ASK, state.getDecision("https://b.com"))
    // When the same root is both approved and denied, the denial wins.
    assertEquals(DENIED, UrlPermissionState(listOf("https://a.com"), listOf("https://a.com")).getDecision("https://a.com/q"))
    assertEquals(state, UrlPermissionState.fromSerializedString(state.toSerializedString()))
    // A blank serialized string reads back as the empty state.
    assertEquals(UrlPermissionState(), UrlPermissionState.fromSerializedString("  "))
  }

  @Test
  fun `file states pick the deepest folder, star covers all`() {
    // Folders follow the same rule as URLs: /a/x is approved by /a, /a/b/x denied by /a/b, and
    // /a/b/c/x approved by the deeper /a/b/c.
    val state = FilePermissionState(listOf(File("/a"), File("/a/b/c")), listOf(File("/a/b")))
    assertEquals(APPROVED, state.getDecision(File("/a/x")))
    assertEquals(DENIED, state.getDecision(File("/a/b/x")))
    assertEquals(APPROVED, state.getDecision(File("/a/b/c/x")))
    assertEquals(ASK, state.getDecision(File("/z")))
    // * approves every path, but a denied folder still overrides it.
    assertEquals(DENIED, FilePermissionState(listOf(File("*")), listOf(File("/a"))).getDecision(File("/a/b")))
    assertEquals(state, FilePermissionState.fromSerializedString(state.toSerializedString()))
  }

  @Test
  fun `file rationales name earlier grants and denials`() {
    val service = PermissionService.getInstance(context.project)
    val outside = File("/tmp/elsewhere/notes.txt")
    // Approving project reads leaves a file outside the project at ask, and the rationale says
    // reads are allowed only inside.
    service.updateState(SharedPermissions.READ_PROJECT_FILE_PERMISSION) { PermissionState.STATE_APPROVED }
    assertEquals("You have already allowed reading in the project, but not **outside** the project",
                 FilePermissionRequest.requestRead(context, outside).createRequestRationale(context))
    assertEquals(APPROVED, service.getDecision(context, FilePermissionRequest.requestRead(context, File(project.path("src/A.kt")))))
    // .env inside the project still asks despite the project read grant.
    assertEquals(ASK, service.getDecision(context, FilePermissionRequest.requestRead(context, File(project.path(".env")))))

    // Writes are granted for one folder. For a .sh file in another folder the rationale names both
    // the folder and the executable gap; inside the granted folder it names only the executable
    // one.
    service.updateState(SharedPermissions.WRITE_FILE_PERMISSION) { FilePermissionState(listOf(File("/tmp/elsewhere"))) }
    assertEquals("You have already allowed writing, but not in this folder and for executable files",
                 FilePermissionRequest.requestWrite(context, File("/tmp/other/run.sh")).createRequestRationale(context))
    assertEquals("You have already allowed writing **normal files** in this folder, but not **executable files**",
                 FilePermissionRequest.requestWrite(context, File("/tmp/elsewhere/run.sh")).createRequestRationale(context))

    // The folder write grant is cleared, so the project-level denial alone decides the next
    // request.
    service.updateState(SharedPermissions.WRITE_FILE_PERMISSION) { FilePermissionState() }
    service.updateState(SharedPermissions.WRITE_PROJECT_FILE_PERMISSION) { PermissionState.STATE_DENIED }
    val write = FilePermissionRequest.requestWrite(context, File(project.path("src/A.kt")))
    assertEquals("You have already denied writing files in the project", write.createRequestRationale(context))
    assertEquals(DENIED, service.getDecision(context, write))
    // A list request on a project folder gives a null rationale.
    assertNull(FilePermissionRequest.request(context, File(project.path("src")), FileOperation.LIST).createRequestRationale(context))
  }
}
