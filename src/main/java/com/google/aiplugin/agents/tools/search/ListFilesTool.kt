/*
 * Defines the list_files agent tool. It gives the tool its name and a list icon, and shows the
 * target directory's last path segment in its status texts. It hands each call to a
 * ListFilesToolHandler built with the same file system. That handler runs the checks and does the
 * listing; the file system can be replaced through the constructor.
 */
package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.File

@ToolDescription(
  summary = "Lists files and directories in the given absolute path",
  examples = [],
)
@ToolResult(
  description =
    "Returns a JSON-formatted list of entries, where each entry contains:\n" +
      "- name: The name of the file or directory\n" +
      "- isDirectory: Set to true if the entry is a directory\n" +
      "Returns error if the specified path doesn't exist, is outside project scope, or blocked by aiexclude."
)
class ListFilesTool(
  private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance()
) : Tool<ListFilesToolArgs> {
  override val name: String = "list_files"
  override val icon: BasicToolIcon = BasicToolIcon.LIST

  override fun getRunningDisplayText(args: ListFilesToolArgs): String {
    // File(path).name keeps only the last segment, and Char plus String yields a String. For
    // example, /home/u/app/src is shown as "/src" on Unix-like systems, and the root path "/"
    // shows as just the separator.
    return "Listing files in ${File.separatorChar + File(args.absolutePath).name}"
  }

  override fun getCompletedDisplayText(args: ListFilesToolArgs): String {
    return "Listed files in ${File.separatorChar + File(args.absolutePath).name}"
  }

  /**
   * A new handler is built per call, and by default it takes its approval provider from the
   * context.
   */
  override fun createHandler(context: ToolContext, args: ListFilesToolArgs) =
    ListFilesToolHandler(context, fileSystem, args)
}
