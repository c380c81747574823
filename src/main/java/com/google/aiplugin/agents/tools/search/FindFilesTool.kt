/*
 * Finds project files by name or by glob. Inside a read action, it walks the virtual file tree
 * from the project folder and skips hidden entries and entries that aiexclude blocks. It collects
 * the absolute paths that match and returns them as a JSON array.
 */
package com.google.aiplugin.agents.tools.search

import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.gson.Gson
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import java.nio.file.FileSystems
import java.nio.file.Path
import kotlinx.serialization.Serializable

@Serializable
data class FindFilesToolArgs(
  @ToolArgument("A file name or part of one, or a glob pattern such as `*Test.kt` or `src/**/*.java`.") val pattern: String
)

@ToolDescription(
  summary = "Finds the project's files whose name or path matches a pattern",
  examples = ["find_files(pattern = \"UserRepository\")", "find_files(pattern = \"*.gradle.kts\")"],
)
@ToolResult(description = "Returns a JSON list of the absolute paths of the matching files, without files blocked by aiexclude or gitignore.")
/** Finds files by walking the project's folders; a pattern without glob characters matches any part of a name. */
open class FindFilesTool(
  private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance()
) : Tool<FindFilesToolArgs> {
  override val name: String = "find_files"
  override val icon: BasicToolIcon = BasicToolIcon.SEARCH

  override fun getRunningDisplayText(args: FindFilesToolArgs) = "Finding files matching ${args.pattern}"

  override fun getCompletedDisplayText(args: FindFilesToolArgs) = "Found files matching ${args.pattern}"

  override fun createHandler(context: ToolContext, args: FindFilesToolArgs): ToolHandler = object : ToolHandler {
    // The read action guards VFS access, and the whole walk runs inside it.
    override suspend fun handle(): Response = runReadAction {
      val base = context.project.basePath?.let { fileSystem.findFileByPath(it) }
        ?: return@runReadAction Response(error = "The project has no folder")
      val exclusions = AiExcludeService.getInstance(context.project)
      // Only a pattern containing one of `*`, `?`, `[` or `{` is treated as a glob; any other
      // pattern is matched as a case-insensitive part of a name.
      val glob = args.pattern.takeIf { p -> p.any { it in "*?[{" } }?.let {
        FileSystems.getDefault().getPathMatcher("glob:" + if ('/' in it) it else "**/$it")
      }
      val found = mutableListOf<String>()
      fun walk(dir: VirtualFile) {
        for (child in dir.children) {
          // Folders are skipped too, so `.git` and `.idea` and any excluded folder are never
          // walked into.
          if (child.name.startsWith(".") || exclusions.isFileExcluded(child)) continue
          val relative = child.path.removePrefix(base.path + "/")
          when {
            child.isDirectory -> walk(child)
            // Folders are only walked and never listed. Without a glob, "Repo" matches
            // `UserRepository.kt` by name alone.
            glob?.matches(Path.of(relative)) ?: child.name.contains(args.pattern, ignoreCase = true) -> found.add(child.path)
          }
        }
      }
      walk(base)
      // No match gives "[]" with the status OK, not an error.
      Response(Gson().toJson(found), executionStatus = Response.ToolExecutionStatus.OK)
    }
  }
}
