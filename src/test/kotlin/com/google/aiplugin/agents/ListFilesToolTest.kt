/*
 * Checks the list_files tool: its description, its JSON listing and the permission prompts it
 * raises. Each host is created with scripted answers, one numbered choice per line, which it reads
 * when the tool asks for permission. Grants are stored with the project, so a host created later
 * sees them. The tests cover grants inside and outside the project, rejection, the never-allow
 * choice, and the mode where a system property switches the permission model off.
 */
package com.google.aiplugin.agents

import com.google.aiplugin.agents.Response.ToolExecutionStatus
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class ListFilesToolTest {
  private val project = TestProject(
    "src/A.kt" to "class A", "secret/key.txt" to "k", "build/out.txt" to "o", ".aiexclude" to "secret/\n", ".gitignore" to "build/\n",
  )

  /**
   * Returns the whole response; callers check executionStatus, status or error.
   */
  private fun list(host: com.intellij.idea.Host, path: String) = host.call("list_files", """{"absolutePath": "$path"}""")!!

  @Test
  fun `describe lists the argument and the result`() {
    val text = project.host().tool("list_files")!!.describe()
    assertContains(text, "Arguments:\n* absolutePath (STRING): The absolute path of the directory to list.")
    assertContains(text, "Returns:\nReturns a JSON-formatted list")
  }

  @Test
  fun `project grant lists entries without excluded ones and is remembered after a restart`() {
    // Answer 3 is the choice that allows listing all files in the project, as the printed menu
    // confirms.
    val host = project.host("3\n")
    val response = list(host, project.dir.path)
    assertContains(project.output, "3. Allow listing all files in the project")
    assertEquals(ToolExecutionStatus.OK, response.executionStatus)
    // Entries come sorted by name and include .idea, which the fixture's file list does not name;
    // secret is dropped by .aiexclude and build by .gitignore.
    assertEquals("""[{"name":".aiexclude","isDirectory":false},{"name":".gitignore","isDirectory":false},{"name":".idea","isDirectory":true},{"name":"src","isDirectory":true}]""",
                 response.status)
    // No answers are left: a new prompt would be rejected.
    assertEquals(ToolExecutionStatus.OK, list(project.host(), project.path("src")).executionStatus)
  }

  @Test
  fun `errors for missing, file, excluded and rejected`() {
    // Answer 2 is the reject choice, which the last call receives.
    val host = project.host("2\n")
    assertEquals(ToolExecutionStatus.ERR_FILE_NOT_FOUND, list(host, project.path("nope")).executionStatus)
    assertContains(list(host, project.path("src/A.kt")).error!!, "is not a directory")
    assertEquals(ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE, list(host, project.path("secret")).executionStatus)
    assertEquals(ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE, list(host, project.path("build")).executionStatus)
    assertEquals(ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL, list(host, project.path("src")).executionStatus)
  }

  @Test
  fun `outside the project the parent folder grant covers siblings and never allow denies without asking`() {
    // A space in the temporary folder name exercises paths that contain spaces.
    val outside = Files.createTempDirectory("out side").toFile()
    File(outside, "a").mkdirs()
    File(outside, "b").mkdirs()
    // Answer 3 grants the parent folder of a, so listing its sibling b is approved without a
    // second prompt, as the output check confirms.
    val host = project.host("3\n")
    assertEquals(ToolExecutionStatus.OK, list(host, "${outside.path}/a").executionStatus)
    assertEquals(ToolExecutionStatus.OK, list(host, "${outside.path}/b").executionStatus)
    assertFalse(project.output.contains("list the files in ${outside.path}/b"))

    val other = Files.createTempDirectory("other").toFile()
    // After answer 5, never allow, a later listing of a, granted earlier, is rejected on a host
    // given no answers.
    assertEquals(ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL, list(project.host("5\n"), other.path).executionStatus)
    assertEquals(ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL, list(project.host(), "${outside.path}/a").executionStatus)
    outside.deleteRecursively()
    other.deleteRecursively()
  }

  @Test
  fun `without the permission model a folder in the project is asked plainly and one outside it is refused`() {
    // The property switches the permission model off; the finally block clears it so later tests
    // run with the default.
    System.setProperty("studiobot.permission.model", "false")
    try {
      assertEquals(ToolExecutionStatus.OK, list(project.host("1\n"), project.path("src")).executionStatus)
      // In this mode the prompt offers only Accept and Reject.
      assertContains(project.output, "  1. Accept\n  2. Reject\n")
      val response = list(project.host(), Files.createTempDirectory("outside").toString())
      // A folder outside the project is refused with the not-in-project status.
      assertEquals(ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT, response.executionStatus)
    } finally {
      System.clearProperty("studiobot.permission.model")
    }
  }
}
