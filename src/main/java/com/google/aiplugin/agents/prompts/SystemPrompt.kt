/*
 * Assembles an agent's system prompt. It starts from the fixed default text, optionally adds the
 * planning instructions, and then adds the contents of the project's AGENTS.md when that file
 * exists. The text is returned together with the instruction file it used, so the caller can list
 * that file as context.
 */
package com.google.aiplugin.agents.prompts

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

const val DEFAULT_SYSTEM_PROMPT = """You are an AI agent working in the Android IDE on the user's open project.
Use the tools you are given to read the project's files and code, make changes and check them; do not guess what a
file holds. Keep your changes to what the task needs, in the style of the code around them. A tool call may ask the
user for permission first; if the user declines, do not try to get around it. When you are done, say briefly what
you changed and what is left."""

const val PLANNING_PROMPT = """Planning
Before a task of several steps, call write_initial_plan with the steps. After finishing a step, call complete_step
with the steps that remain, so that the user can follow your progress."""

/** The name of the file in which a project gives instructions to agents. */
const val AGENT_INSTRUCTIONS_FILE = "AGENTS.md"

/**
 * The system prompt of an agent in [project]: its text followed by the project's own instructions to agents
 * ([AGENT_INSTRUCTIONS_FILE] in the project folder), returned with the files so used as context.
 */
class SystemPrompt(private val project: Project) {
  /**
   * The planning text follows the default text after a blank line, and only when
   * includePlanningPrompt is true.
   */
  fun defaultAgent(includePlanningPrompt: Boolean): Pair<String, List<VirtualFile>> =
    buildPromptWithContext(if (includePlanningPrompt) "$DEFAULT_SYSTEM_PROMPT\n\n$PLANNING_PROMPT" else DEFAULT_SYSTEM_PROMPT)

  fun buildPromptWithContext(systemPrompt: String): Pair<String, List<VirtualFile>> {
    // With no project folder, or with AGENTS.md missing or a folder, the prompt comes back
    // unchanged with an empty file list.
    val instructions = project.basePath?.let { LocalFileSystem.getInstance().findFileByPath("$it/$AGENT_INSTRUCTIONS_FILE") }
                       ?.takeIf { !it.isDirectory } ?: return systemPrompt to emptyList()
    // Reads the file from disk as UTF-8 through java.io.File, so text that is still unsaved in an
    // editor is left out.
    return "$systemPrompt\n\nThe project's instructions for agents ($AGENT_INSTRUCTIONS_FILE):\n${File(instructions.path).readText()}" to
      listOf(instructions)
  }
}
