/*
 * Starts the MCP servers listed in the project's .idea/mcp.json. It checks that their tools join
 * the host's tool list, are described from their input schema, and are called only after the MCP
 * permission is granted. The working server is a JVM launched with the test class path running
 * TestMcpServerKt. Each host's project is disposed once its test is done.
 */
package com.google.aiplugin.agents

import com.google.gson.Gson
import org.junit.jupiter.api.Timeout
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Runs each test on its own thread and fails it after 60 seconds.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class McpToolTest {
  private val project = TestProject().apply {
    // Uses this JVM's java binary and class path so the child process can load TestMcpServerKt.
    val java = File(System.getProperty("java.home"), "bin/java").path
    val server = mapOf("name" to "test", "command" to java,
                       "args" to listOf("-cp", System.getProperty("java.class.path"), "com.google.aiplugin.agents.TestMcpServerKt"))
    File(dir, ".idea").mkdirs()
    // A server that exits at once fails to start; the others still serve.
    File(dir, ".idea/mcp.json").writeText(Gson().toJson(listOf(mapOf("name" to "gone", "command" to "false"), server)))
  }
  /**
   * Two scripted answers, read in order by the permission prompts this host raises.
   */
  private val host = project.host("1\n4\n")

  /**
   * Disposes the shared host's project after every test.
   */
  @AfterTest
  fun stop() = com.intellij.openapi.util.Disposer.dispose(host.project)

  @Test
  fun `server tools are offered and called after the MCP permission`() {
    assertTrue(host.tools().map { it.name }.containsAll(listOf("echo", "fail", "list_files")))
    assertEquals("Echoes its text\n\nInput schema: {\"properties\":{\"text\":{\"type\":\"string\"}},\"type\":\"object\"}",
                 host.tool("echo")!!.describe())
    val echo = host.call("echo", """{"text": "hi"}""")!!
    assertEquals("echo: hi", echo.status)
    // The echo result carries a binary blob alongside its text.
    assertEquals(listOf<Byte>(1, 2, 3), echo.blob!!.data.toList())
    // Option 4 allowed all tools of the server, so this call is not asked about.
    assertEquals("it failed", host.call("fail", "{}")!!.error)
  }

  @Test
  fun `rejecting the permission stops the call`() {
    val rejecting = project.host("2\n")
    // With answer 2 the call is refused. This host is disposed here because the AfterTest method
    // disposes only the shared one.
    assertEquals("User did not approve the MCP call (`echo`)", rejecting.call("echo", "{}")!!.error)
    com.intellij.openapi.util.Disposer.dispose(rejecting.project)
  }
}
