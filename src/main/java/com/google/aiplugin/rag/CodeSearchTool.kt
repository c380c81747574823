/*
 * Defines the code search tool's query argument and its shared name, icon and progress texts. The
 * BM25 and embedding subclasses supply the handler and description.
 */
package com.google.aiplugin.rag

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The arguments of the code search tool, whichever index answers it. */
@Serializable
data class CodeSearchToolArgs(
  @ToolArgument("What to look for: identifiers, words or a short description of the code.") val query: String
)

/** The code search tool, [RagToolsProvider.SEARCH_TOOL_NAME]; each index gives its own handler and description. */
abstract class CodeSearchTool : Tool<CodeSearchToolArgs> {
  /**
   * Every subclass registers under this one name.
   */
  override val name: String = RagToolsProvider.SEARCH_TOOL_NAME
  override val icon: BasicToolIcon = BasicToolIcon.SEARCH

  override fun getRunningDisplayText(args: CodeSearchToolArgs) = "Searching the code for ${args.query}"

  override fun getCompletedDisplayText(args: CodeSearchToolArgs) = "Searched the code for ${args.query}"
}
