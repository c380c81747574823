/*
 * Exposes a "git" agent tool that runs a whitelisted Git subcommand in a project's repository root
 * and hands back exit status, stdout and stderr as JSON. GitTool only builds a handler that
 * delegates to handleGitRequest, which checks the subcommand and its options first. It then
 * resolves the root through the IDE's VCS manager, refuses repositories with tracked .aiexclude
 * files and saves open editors. Finally it runs Git through runGit and truncates both output
 * streams.
 */
package com.google.aiplugin.agents.tools.vcs

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.vfs.LocalFileSystem
import com.google.gson.Gson
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.openapi.vfs.toNioPathOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.VisibleForTesting
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * Kept as one string so the tool description and the parsed list below always name the same
 * subcommands.
 */
@VisibleForTesting
private const val ALLOWED_GIT_COMMANDS_STRING = "blame,diff,help,log,shortlog,show,status,ls-files," +
        "ls-tree,merge-tree,rev-list,rev-parse,grep"
/**
 * Matched exactly against the first argument, so "Log" or "log " are refused.
 */
val ALLOWED_GIT_COMMANDS: List<String> = ALLOWED_GIT_COMMANDS_STRING.split(",")

private const val GIT_VCS_NAME = "Git"

private const val GIT_MAX_OUTPUT_LENGTH: Int = 100_000

/** Long options that write files or launch other programs; Git also accepts unambiguous prefixes of them. */
private val BLOCKED_GIT_LONG_OPTIONS = listOf("--output", "--open-files-in-pager")

/** Returns the first option in [options] that writes files or launches programs, or null if there is none. */
private fun findBlockedGitOption(subcommand: String, options: List<String>): String? {
  for (arg in options) {
    // Everything after "--" is a pathspec, not an option, so scanning stops there.
    if (arg == "--") break
    if (arg.startsWith("--")) {
      val name = arg.substringBefore('=')
      // The prefix test treats "--out" or "--open" like the full option, while "--oneline" matches
      // neither. The length guard skips a bare "--" before an "=".
      if (name.length > 2 && BLOCKED_GIT_LONG_OPTIONS.any { it.startsWith(name) }) return arg
    } else if (subcommand == "grep" && arg.startsWith("-")) {
      // For grep, each letter of a short cluster is an option. Scanning stops at a letter that
      // takes a value, so in "-inO" the O is found and blocked, but in "-eO" it is the pattern
      // given to -e.
      for (c in arg.drop(1)) {
        if (c == 'O') return arg
        if (c in "ABCefm") break
      }
    }
  }
  return null
}

/** Runs an allowed Git subcommand in the repository root and returns its output as JSON for the agent. */
suspend fun handleGitRequest(
  context: ToolContext,
  fileSystem: VirtualFileSystem,
  args: GitTool.Args,
): Response {
  val subcommand = args.args.firstOrNull() ?: return Response(error = "no args given for Git command")
  if (!ALLOWED_GIT_COMMANDS.contains(subcommand)) {
    return Response(error = "'${subcommand}' is not among the list of allowed Git subcommands")
  }
  val blockedOption = findBlockedGitOption(subcommand, args.args.drop(1))
  if (blockedOption != null) {
    return Response(error = "'${blockedOption}' is not an allowed option for Git commands")
  }
  val providedRoot = fileSystem.findFileByPath(args.repoRoot)
  val vcsManager = ProjectLevelVcsManager.getInstance(context.project)
  // A null root is split into two errors by checking whether a VCS named Git is registered at all.
  val vcsRoot = vcsManager.getVcsRootObjectFor(providedRoot) ?: return run {
    if (vcsManager.allSupportedVcss.any { it.name == GIT_VCS_NAME }) {
      Response(error = "Git repository root not found")
    } else {
      Response(error = "Git not supported; is the Git IDE plugin missing?")
    }
  }
  val vcsRootPath = vcsRoot.path.toNioPathOrNull() ?: return Response(error = "unable to convert VCS root to local file path")
  val vcsName = vcsRoot.vcs?.name ?: "<Unknown>"
  if (vcsName != GIT_VCS_NAME) {
    return Response(error = "the VCS is not Git, instead it is: $vcsName")
  }
  // If any .aiexclude files exist in this Git repository, disallow all Git commands
  // to exclude the ignored files from possible inclusion in Git command outputs.
  val aiExcludeSearch =
    vcsRootPath.runGit(
      "ls-files",
      "--",
      ":/.aiexclude",
      ":/*/.aiexclude"
    )
  // Any query failure also refuses the command rather than running it unchecked.
  if (aiExcludeSearch.exitCode != 0) {
    return Response(error = "failed to query for .aiexclude files: ${aiExcludeSearch.stderr}")
  }
  // The ":/" pathspecs search from the top of the work tree, and "*" in a Git pathspec also
  // matches "/", so a tracked .aiexclude at any depth is listed.
  if (aiExcludeSearch.stdoutLines.isNotEmpty()) {
    return Response(error = "This Git repository contains .aiexclude files. As a precaution, " +
            "Git commands are blocked in this context.")
  }

  // Save documents before running Git.
  withContext(Dispatchers.EDT) {
    // This runs on the EDT so Git reads the editor's unsaved changes from disk.
    FileDocumentManager.getInstance().saveAllDocuments()
  }

  val output = vcsRootPath.runGit(*args.args.toTypedArray())

  if (output.isTimeout) {
    // The marker's 60000 ms matches the 60-second wait in runGit, and an exit code of -1 is
    // reported alongside it.
    output.appendStderr("\n<TIMED_OUT_AFTER_60000_MS>")
  }

  val result = GitTool.Result(
    exitStatus = output.exitCode,
    stdout = truncateOutput(output.stdout),
    stderr = truncateOutput(output.stderr),
  )
  return Response(status = Gson().toJson(result))
}

/** If the [output] exceeds our max output length, truncates it and warns the agent. */
private fun truncateOutput(output: String): String {
  // The result is head plus marker plus tail. A 250,000-character output keeps its first and last
  // 50,000 characters, while exactly 100,000 characters keeps all text and still gains the marker.
  if (output.length < GIT_MAX_OUTPUT_LENGTH) {
    // Return output untruncated.
    return output
  }
  val partLength = GIT_MAX_OUTPUT_LENGTH / 2
  val head = output.substring(0, partLength)
  val tail = output.substring(output.length - partLength)
  return head +
          "\n<...OUTPUT_TRUNCATED_DUE_TO_LENGTH...>\n" +
          tail
}

@ToolDescription(
  summary = "Runs a read-only Git command in the Git repository of the project",
  description = "The allowed subcommands are: $ALLOWED_GIT_COMMANDS_STRING. Options that write files or start other programs are refused.",
  examples = ["""{"repoRoot": "/path/to/project", "args": ["log", "--oneline", "-n", "5"]}"""],
)
@ToolResult(description = "Returns a JSON object with the exitStatus, stdout and stderr of the command, or an error.")
class GitTool(private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance()) : Tool<GitTool.Args> {
  override val name = "git"

  override fun getRunningDisplayText(args: Args) = "Running git ${args.args.joinToString(" ")}"

  override fun getCompletedDisplayText(args: Args) = "Ran git ${args.args.joinToString(" ")}"

  override fun createHandler(context: ToolContext, args: Args) = object : ToolHandler {
    override suspend fun handle() = handleGitRequest(context, fileSystem, args)
  }

  @Serializable
  data class Args(
    @ToolArgument("The Git subcommand and its arguments, e.g. [\"log\", \"--oneline\"].") val args: List<String>,
    @ToolArgument("The absolute path of the root of the Git repository.") val repoRoot: String,
  )

  /**
   * Gson serializes these property names as the JSON keys the agent receives.
   */
  data class Result(val exitStatus: Int, val stdout: String, val stderr: String)
}

/** Runs `git` with [args] in this directory, for at most 60 seconds. */
fun Path.runGit(vararg args: String): ProcessOutput {
  val process = ProcessBuilder(listOf("git", *args)).directory(toFile()).start()
  val output = ProcessOutput()
  // Both streams are drained on their own threads while waiting, so a full pipe buffer cannot
  // stall Git.
  val readers = listOf(
    kotlin.concurrent.thread { output.appendStdout(process.inputStream.bufferedReader().readText()) },
    kotlin.concurrent.thread { output.appendStderr(process.errorStream.bufferedReader().readText()) },
  )
  if (process.waitFor(60, TimeUnit.SECONDS)) {
    // The reader threads are joined only on normal exit. After a forced kill, output holds
    // whatever they appended by then.
    readers.forEach { it.join() }
    output.exitCode = process.exitValue()
  } else {
    process.destroyForcibly()
    output.isTimeout = true
    output.exitCode = -1
  }
  return output
}
