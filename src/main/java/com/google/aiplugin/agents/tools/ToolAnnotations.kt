package com.google.aiplugin.agents.tools

/** Describes a tool to the model; read by `describe()`. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ToolDescription(
  val summary: String,
  val description: String = "",
  val instructions: String = "",
  val examples: Array<String> = [],
)

/** Describes what a tool returns. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ToolResult(val description: String)

/** Describes one argument of a tool. */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class ToolArgument(val description: String)

/** Marks a method of a [DeclarativeToolSet] as a tool; `{param}` in [displayText] is replaced by that argument. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ToolFunction(val name: String, val displayText: String, val description: String)
