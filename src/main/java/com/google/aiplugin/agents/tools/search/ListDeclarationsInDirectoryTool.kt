/*
 * Defines an agent tool that, given a directory path, lists the declarations found in the files
 * directly inside it. The tool class only supplies its name, icon and status texts. For each call
 * it builds a ListDeclarationsInDirectoryHandler, passing the context, the file system, the
 * arguments and a result limit, and that handler does the actual search.
 */
package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem

@ToolDescription(
  summary =
    "Returns a list of all public declared symbols in all the files in the given directory",
  description =
    "This uses IntelliJ's PSI to identify named symbols." +
      " Note that this tool does not recurse into subdirectories.",
  examples = [],
)
@ToolResult(description = "A json document containing a list of symbols for each file in the directory.")
class ListDeclarationsInDirectoryTool(
  private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance()
) : Tool<ListDeclarationsArgs> {
  /**
   * Fixed at 200 for every handler this tool creates; the handler receives it as its result limit.
   */
  private val maxResults = 200

  override val name = "list_definitions_in_directory"
  override val icon: BasicToolIcon = BasicToolIcon.SEARCH

  override fun getRunningDisplayText(args: ListDeclarationsArgs): String {
    return "Searching for declarations"
  }

  override fun getCompletedDisplayText(args: ListDeclarationsArgs): String {
    return "Searched for declarations"
  }

  /**
   * A fresh handler is built for each call, so no per-call state lives on the tool. The file
   * system defaults to the local one but can be replaced through the constructor.
   */
  override fun createHandler(
    context: ToolContext,
    args: ListDeclarationsArgs,
  ): ToolHandler {
    return ListDeclarationsInDirectoryHandler(
      context,
      fileSystem,
      args,
      maxResults,
    )
  }
}
