/*
 * Tests render_compose_preview on scratch projects. A preview is named by file path and composable
 * name. The answer is either a numbered list of visual lint issues, each tagged with the preview
 * and the device where it was found, or an error text. The errors are checked from a missing file,
 * through aiexclude, PSI, preview lookup and compile errors, to a file that belongs to no module.
 */
package com.android.studio.ml

import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.TestProject
import kotlin.test.Test
import kotlin.test.assertEquals

class VisualLintToolTest {
  /**
   * A composable with an over-long text and a full-width button, plus a preview of it that uses
   * the fully qualified Preview annotation.
   */
  private val wide = "app/src/main/java/com/example/app/Wide.kt" to """
    package com.example.app

    @Composable
    fun Wide() {
      Text("A forecast text that is written to be far longer than one hundred and twenty characters, so that wide screens show it on one line")
      Button(onClick = {}, modifier = Modifier.fillMaxWidth()) { Text("Go") }
    }

    @androidx.compose.ui.tooling.preview.Preview
    @Composable
    fun WidePreview() { Wide() }
  """.trimIndent()

  @Test
  fun `render_compose_preview lists the visual lint issues of a preview`() {
    val project = androidProject(true, wide)
    val host = project.host()
    val call = { file: String, name: String -> host.call("render_compose_preview", """{"filePath": "${project.path(file)}", "composableName": "$name"}""")!! }
    val issues = call(wide.first, "WidePreview")
    assertEquals(ToolExecutionStatus.OK, issues.executionStatus)
    // Each issue is reported once, for one device: the button on a phone and the long line on a
    // tablet.
    assertEquals(listOf("1. Button too wide: A button is wider than 320dp, which makes it hard to use. (in WidePreview - Medium Phone)",
                        "2. Text lines too long: The text \"A forecast text that is writte...\" has lines longer than 120 characters, which are hard to read. (in WidePreview - Medium Tablet)"),
                 issues.status!!.lines())
    // The greeting preview in Main.kt has neither problem.
    assertEquals("No issues found", call("app/src/main/java/com/example/app/Main.kt", "GreetingPreview").status)
  }

  @Test
  fun `missing, excluded, unparsable and unknown previews answer their errors`() {
    val project = androidProject(true, wide, "app/.aiexclude" to "Secret.kt\n", "app/src/main/java/Secret.kt" to "",
                                 "app/src/main/java/Broken.kt" to "@Preview\n@Composable\nfun Broken() {\n  Text(\"open)\n}\n")
    val host = project.host()
    val call = { file: String, name: String -> host.call("render_compose_preview", """{"filePath": "${project.path(file)}", "composableName": "$name"}""")!! }
    // A missing file also sets the ERR_FILE_NOT_FOUND execution status, not just the error text.
    assertEquals("File could not be found." to ToolExecutionStatus.ERR_FILE_NOT_FOUND, call("Nope.kt", "A").let { it.error to it.executionStatus })
    assertEquals("File blocked by aiexclude.", call("app/src/main/java/Secret.kt", "A").error)
    // strings.xml exists, but the tool gets no PSI file for it.
    assertEquals("Failed to get PSI file.", call("app/src/main/res/values/strings.xml", "A").error)
    // Wide is a composable but not a preview.
    assertEquals("Failed to find the preview element.", call(wide.first, "Wide").error)
    assertEquals("Failed to compile Broken.kt: Unclosed string literal at offset 43", call("app/src/main/java/Broken.kt", "Broken").error)
    // Without a Gradle build, no module holds the file.
    val loose = TestProject("Loose.kt" to "@Preview\n@Composable\nfun Loose() {}\n")
    assertEquals("Failed to get module", loose.host().call("render_compose_preview", """{"filePath": "${loose.path("Loose.kt")}", "composableName": "Loose"}""")!!.error)
  }
}
