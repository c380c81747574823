package com.google.aiplugin.agents

import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.aiplugin.agents.tools.argKlass
import com.intellij.openapi.project.Project
import kotlin.reflect.KParameter
import kotlin.reflect.full.primaryConstructor

/**
 * A tool that can be executed by the LLM.
 *
 * @param Args The type of the arguments passed to the tool.
 */
interface Tool<Args : Any> {
  /**
   * The name of this tool. This is used to identify the tool in the LLM's output.
   */
  val name: String

  /**
   * The description of this tool.
   */
  @Deprecated("Use a `@ToolDescription` (and `@ToolResult` and `@ToolArgument`) annotation instead.")
  val description: String
    get() = ""

  /**
   * The icon to display in different user interactions.
   */
  val icon: ToolIcon?
    get() = null

  /**
   * Return the text that should be shown while this tool call is running.
   *
   * @param args The arguments passed to the tool.
   */
  fun getRunningDisplayText(args: Args): String = "Calling tool: $name"

  /**
   * Return the text that should be shown after this tool call is complete.
   *
   * @param args The arguments passed to the tool.
   */
  fun getCompletedDisplayText(args: Args): String = "Called tool: $name"

  /**
   * Return an optional status message for this tool call.
   */
  fun getStatusMessage(): String? = null

  /**
   * Create an instance of the tool handler that is associated with this tool to handle this specific invocation of this tool.
   */
  fun createHandler(context: ToolContext, args: Args): ToolHandler

  /**
   * Restores a previously persisted tool call, or returns null if it can't be restored.
   */
  fun restoreHandler(project: Project, args: Args, response: Response, metadata: ToolCallMetadata): ToolHandler? = null

  /**
   * Get the description of this tool from the `@ToolDescription` annotation.
   *
   * This should be annotated on any tool implementations that are provided. If the description cannot be retrieved, an exception will be
   * thrown.
   */
  fun getToolDescription(): ToolDescription = this::class.annotations.firstOrNull { it is ToolDescription } as? ToolDescription
                                              ?: error("Tool $name in ${this::class.qualifiedName} is missing @ToolDescription annotation")

  /** Returns the result of this tool from the `@ToolResult` annotation. */
  fun getToolResult(): ToolResult? = this::class.annotations.firstOrNull { it is ToolResult } as? ToolResult

  /** Returns the descriptions of the tool parameters from `@ToolArgument` annotations. */
  fun getToolArguments(): Map<KParameter, ToolArgument>? =
    argKlass.primaryConstructor?.parameters?.associate { param ->
      val arg = param.annotations.firstOrNull { it is ToolArgument } as? ToolArgument
                ?: throw IllegalStateException("Missing @ToolArgument annotation on parameter ${param.name} in tool $name")
      // Every primary-constructor parameter of argKlass must carry @ToolArgument, and the first
      // one without it throws instead of being skipped. Entries are keyed by KParameter so
      // describe() can look them up while walking the same parameter list. The result is null only
      // when argKlass has no primary constructor.
      param to arg
    }
}
