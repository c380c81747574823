/*
 * Runs the git tool against a real repository created inside a TestProject. It checks the JSON
 * output, the shortening of long output, the allowed subcommands and options, and the checks on
 * the repository root. The git helper builds the tool's JSON arguments from a repo root, which
 * defaults to the project directory, and a list of args.
 */
package com.google.aiplugin.agents

import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class GitToolTest {
  /**
   * big.txt holds 150,000 characters, enough to force truncation; the commit made at construction
   * gives each test a repository with one commit.
   */
  private val project = TestProject("README.md" to "hello\n", "big.txt" to "x".repeat(150_000)).apply {
    git("init", "-q")
    git("add", ".")
    git("commit", "-qm", "first commit")
  }

  private fun git(vararg args: String, root: String = project.dir.path) =
    project.host().call("git", """{"repoRoot": "$root", "args": [${args.joinToString { "\"$it\"" }}]}""")!!

  @Test
  fun `log returns exit status and output as JSON`() {
    val response = git("log", "--oneline")
    assertNull(response.error)
    assertContains(response.status!!, """"exitStatus":0""")
    assertContains(response.status!!, "first commit")
  }

  @Test
  fun `long output is truncated in the middle`() {
    val stdout = com.google.gson.Gson().fromJson(git("show", "HEAD:big.txt").status, Map::class.java)["stdout"] as String
    assertContains(stdout, "<...OUTPUT_TRUNCATED_DUE_TO_LENGTH...>")
    // The truncated stdout stays under 101,000 characters though the file holds 150,000.
    assertTrue(stdout.length < 101_000)
  }

  @Test
  fun `commands and options that write or leave the allowed list are refused`() {
    assertEquals("no args given for Git command", git().error)
    assertEquals("'push' is not among the list of allowed Git subcommands", git("push").error)
    assertEquals("'--outp=x' is not an allowed option for Git commands", git("diff", "--outp=x").error)
    // A combined short flag is checked as a whole: -nO is refused.
    assertEquals("'-nO' is not an allowed option for Git commands", git("grep", "-nO", "hello").error)
    // Here O follows -e as a pattern and --output follows -- as a path, so neither counts as an
    // option and both calls succeed.
    assertNull(git("grep", "-e", "O", "--", "README.md").error)
    assertNull(git("log", "--", "--output").error)
  }

  @Test
  fun `a repository outside the project and a repository tracking aiexclude files give errors`() {
    val outside = kotlin.io.path.createTempDirectory("otherrepo").toFile()
    ProcessBuilder("git", "init", "-q").directory(outside).start().waitFor()
    // A repository outside the project is not accepted as a root.
    assertEquals("Git repository root not found", git("log", root = outside.path).error)
    outside.deleteRecursively()
    File(project.dir, "sub").mkdirs()
    File(project.dir, "sub/.aiexclude").writeText("*.txt\n")
    // Staging sub/.aiexclude makes the repository track an .aiexclude file, after which even
    // status is refused.
    project.git("add", ".")
    assertContains(git("status").error!!, "This Git repository contains .aiexclude files")
  }
}
