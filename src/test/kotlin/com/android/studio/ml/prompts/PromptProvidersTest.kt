/*
 * Checks that prompt providers, looked up by name in promptProviders and driven by text commands
 * through a TestProject host, build their messages in the expected order. It also checks that they
 * refuse the project's instructions file until context sharing is turned on. The run helper clears
 * the captured output, feeds the host a script of commands joined by newlines, and returns what
 * the host printed. assertInOrder requires every expected fragment to be present, at rising
 * positions. The later tests call providers directly through invocationContext to check
 * placeholder filling, the planning flag and the message layout of the new project prompt.
 */
package com.android.studio.ml.prompts

import com.android.studio.ml.designer.compose.preview.agents.FixVisualLintIssuesAgent
import com.android.studio.ml.designer.compose.preview.agents.FixVisualLintIssuesAgentPromptProvider
import com.android.studio.ml.designer.compose.preview.agents.GenerateComposePreviewAgentPromptProvider
import com.android.studio.ml.designer.compose.preview.agents.TransformPreviewAgent
import com.android.studio.ml.npa.SimpleNewProjectAgentPromptProvider
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.TestProject
import com.google.aiplugin.agents.prompts.DEFAULT_SYSTEM_PROMPT
import com.google.aiplugin.agents.prompts.PLANNING_PROMPT
import com.google.aiplugin.agents.prompts.PromptProvider
import com.intellij.idea.promptProviders
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PromptProvidersTest {
  /**
   * Error text that a provider in the checking set prints when it meets the instructions file
   * while sharing is off; it is matched as a substring of the output.
   */
  private val refusal = "IllegalStateException: User has not enabled context sharing"

  /** Runs [commands] in the start on [project] and returns what it printed. */
  private fun run(project: TestProject, vararg commands: String): String {
    // Output accumulates across runs on the same project, so it is cleared first; otherwise
    // assertions on one run would also see text printed by an earlier run.
    project.output.clear()
    // The postfix gives the last command a trailing newline too, so every command reaches the host
    // as a complete line.
    project.host(commands.joinToString("\n", postfix = "\n")).run()
    return project.output.toString()
  }

  private fun assertInOrder(text: String, vararg parts: String) {
    // indexOf gives each part's first position, or -1 when it is missing. The check passes only
    // when no position is -1 and the list is already sorted, so [0, 12, 40] passes and [0, 40, 12]
    // fails; equal positions also pass.
    val at = parts.map { text.indexOf(it) }
    assertTrue(at.none { it < 0 } && at == at.sorted(), "not in order ${parts.toList()} at $at")
  }

  @Test
  fun `each provider refuses the project's instructions until sharing is on, then prints its messages in order`() {
    val project = TestProject("AGENTS.md" to "Use version catalogs.\n")
    // Only these providers must print the refusal while sharing is off; every other registered
    // name must build without it.
    val checking = setOf("FixRenderIssueAgentPromptProvider", "FixVisualLintIssuesAgentPromptProvider",
                         "GenerateComposePreviewAgentPromptProvider", "MatchUiToTargetImagePromptProvider", "SimpleNewProjectAgentPromptProvider")
    // Each registered provider runs twice on the same project. With sharing off, only the checking
    // providers may print the refusal. With sharing on, the system text, the instructions content
    // and the AGENTS.md path as a used file must appear in that order.
    promptProviders.keys.forEach { name ->
      val off = run(project, "prompt $name true Greeting src/Main.kt")
      assertEquals(name in checking, off.contains(refusal), name)
      // 'sharing on' comes before the prompt in the same script, so the prompt is built with
      // sharing enabled whatever the previous run left.
      val on = run(project, "sharing on", "prompt $name true Greeting src/Main.kt")
      assertFalse(on.contains("failed"), on)
      assertInOrder(on, "system:", "Use version catalogs.", "files used: ${project.path("AGENTS.md")}")
    }
    // Maps each provider to a fragment that must come after both the default system prompt and the
    // instructions, which pins where the instructions sit among that provider's messages.
    val parts = mapOf(
      "FixRenderIssueAgentPromptProvider" to "render the preview again",
      "FixVisualLintIssuesAgentPromptProvider" to "composable x in y",
      "GenerateComposePreviewAgentPromptProvider" to "ADVISORY GUIDELINES",
      "MatchUiToTargetImagePromptProvider" to "ADVISORY GUIDELINES",
      "ScreenshotToCodeAgentPromptProvider" to "ADVISORY GUIDELINES",
      "TransformPreviewAgent" to "ADVISORY GUIDELINES",
    )
    parts.forEach { (name, last) ->
      assertInOrder(run(project, "sharing on", "prompt $name true x y"), DEFAULT_SYSTEM_PROMPT, "Use version catalogs.", last)
    }
    // The screenshot provider runs without trailing arguments and must still order its persona,
    // screenshot and directive sections.
    assertInOrder(run(project, "sharing on", "prompt ScreenshotToCodeAgentPromptProvider true"), "Persona", "attached screenshot", "Prime Directive")
    // For the new project provider, an app description follows the name instead of a flag. That
    // description must appear alone in a user message after the system text, with no files used
    // there.
    assertInOrder(run(project, "sharing on", "prompt SimpleNewProjectAgentPromptProvider A tip calculator"),
                  "system:", DEFAULT_SYSTEM_PROMPT, "New project", "Visual requirements", "Use version catalogs.", "user:\nA tip calculator\nfiles used: none")
  }

  @Test
  fun `without instructions no file is used and the checking providers build with sharing off`() {
    // This project has no AGENTS.md, so no provider may report a used file, whatever the sharing
    // state.
    val project = TestProject("src/Main.kt" to "fun main() {}\n")
    // The word after each name is a flag for the first two providers and the app description for
    // the new project provider.
    listOf("FixRenderIssueAgentPromptProvider true", "MatchUiToTargetImagePromptProvider false", "SimpleNewProjectAgentPromptProvider Notes").forEach {
      val out = run(project, "prompt $it")
      assertFalse(out.contains("failed"), out)
      // Any 'files used:' line must read exactly 'files used: none'.
      assertFalse(out.lines().any { line -> line.startsWith("files used:") && line != "files used: none" }, out)
    }
    // After sharing is switched on and back off within one script, the output must report that
    // sharing is off.
    assertContains(run(project, "sharing on", "sharing off", "prompt nothing"), "context sharing off")
  }

  /**
   * Builds the prompt against a fresh host and joins the chunk texts of its only message; single()
   * throws when there is not exactly one message, so this suits only single-message providers.
   */
  private fun systemText(provider: PromptProvider, project: TestProject = TestProject()): String {
    val host = project.host()
    return provider.prompt(host.invocationContext).messages.single().chunks.joinToString("") { it.text }
  }

  @Test
  fun `visual lint placeholders are filled, empty ones with UNKNOWN, and planning follows the flag`() {
    // Confirms the template still holds the placeholder, so the replacement checks below test
    // something real.
    assertContains(FixVisualLintIssuesAgent.INITIAL_INSTRUCTION, "[COMPOSABLE_NAME]")
    val filled = systemText(FixVisualLintIssuesAgentPromptProvider(false, "Card", "ui/Card.kt"))
    assertContains(filled, "composable Card in ui/Card.kt")
    // An empty name and an empty path are each replaced with UNKNOWN, and no raw placeholder may
    // remain.
    val unknown = systemText(FixVisualLintIssuesAgentPromptProvider(false, "", ""))
    assertContains(unknown, "composable UNKNOWN in UNKNOWN")
    assertFalse(unknown.contains("[COMPOSABLE_NAME]") || unknown.contains("[FILE_PATH]"))

    // The boolean given to createPromptProvider decides whether PLANNING_PROMPT is included; the
    // Compose preview generator never includes it.
    assertContains(systemText(TransformPreviewAgent.createPromptProvider(true)), PLANNING_PROMPT)
    assertFalse(systemText(TransformPreviewAgent.createPromptProvider(false)).contains(PLANNING_PROMPT))
    assertFalse(systemText(GenerateComposePreviewAgentPromptProvider()).contains(PLANNING_PROMPT))
  }

  @Test
  fun `the new project prompt puts the app details alone in a user message after the system message`() {
    val project = TestProject("AGENTS.md" to "Min SDK 26.\n")
    val host = project.host()
    val provider = SimpleNewProjectAgentPromptProvider("A habit tracker")
    // The project has AGENTS.md and sharing is not enabled, so building the prompt throws.
    assertFailsWith<IllegalStateException> { provider.prompt(host.invocationContext) }
    // Sharing is enabled through the settings provider directly, not through a command, and the
    // same provider instance then builds.
    ContextSharingSettingsProvider.setContextSharingAllowed(host.project, true)
    val prompt = provider.prompt(host.invocationContext)
    // Exactly two messages, the system message first and then the user message.
    assertEquals(listOf(Prompt.SystemMessage::class, Prompt.UserMessage::class), prompt.messages.map { it::class })
    assertEquals(listOf("A habit tracker"), prompt.messages[1].chunks.map { it.text })
    // The instructions file is recorded on the chunks of the system message, not on the user
    // message.
    assertEquals(listOf("AGENTS.md"), prompt.messages[0].chunks.flatMap { it.filesUsed }.map { it.name })
  }
}
