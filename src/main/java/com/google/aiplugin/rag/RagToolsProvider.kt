package com.google.aiplugin.rag

import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.search.FindFilesTool
import com.google.aiplugin.rag.bm25.Bm25FindFilesTool
import com.google.aiplugin.rag.doc.KbIndexerService
import com.google.aiplugin.rag.internal.RagIndexer
import com.intellij.openapi.project.Project

/** Provides the code search tool, the knowledge base tools and a file finding tool. */
class RagToolsProvider : ToolsProvider {
  companion object {
    const val SEARCH_TOOL_NAME: String = "code_search"
    const val MAX_RESULTS: Int = 50
    const val MAX_MATCHING_TEXT_LENGTH: Int = 200
  }

  override fun getTools(project: Project?): List<Tool<*>> {
    // A missing indexer or search tool is dropped rather than added as null.
    val tools = listOfNotNull<Tool<*>>(RagIndexer.getInstance()?.searchTool).toMutableList()
    if (StudioBotFlags.getInstance().isKbEnabled) {
      // Skipped silently when the service is unavailable.
      KbIndexerService.getInstance()?.let { tools.addAll(it.kbTools) }
    }

    // The flag picks which implementation of the file finding tool is offered.
    if (StudioBotFlags.getInstance().useBm25ForFindFilesTool()) {
      tools.add(Bm25FindFilesTool())
    } else {
      tools.add(FindFilesTool())
    }
    // One file finding tool is always added, so the list is never empty.
    return tools
  }
}
