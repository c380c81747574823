/*
 * Turns annotated methods into tools by reflection. The tools list is built lazily from the
 * subclass's members. Each FunctionTool takes its name, description and display text from its
 * ToolFunction annotation. Its handler decodes each JSON argument into the matching parameter's
 * type with kotlinx.serialization and then calls the method. Argument problems come back as
 * MALFORMATTED_TOOL_CALL responses instead of exceptions.
 */
package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.memberFunctions

/**
 * A set of tools declared as methods: each `@ToolFunction` method `(context: ToolContext, <args>): Response` of a
 * subclass becomes a tool named by the annotation, whose JSON arguments are the method's parameters by name.
 * [prefix] names the set.
 */
open class DeclarativeToolSet(prefix: String) {
  val toolSetName = prefix

  /** The tools of this set, one per `@ToolFunction` method. */
  val tools: List<Tool<JsonObject>> by lazy {
    // memberFunctions includes inherited members; sorting by name keeps the order of the tools
    // stable.
    this::class.memberFunctions.mapNotNull { function ->
      function.findAnnotation<ToolFunction>()?.let { FunctionTool(function, it) }
    }.sortedBy { it.name }
  }

  private inner class FunctionTool(private val function: KFunction<*>, private val annotation: ToolFunction) : Tool<JsonObject> {
    override val name = annotation.name

    /**
     * The first line is the summary and the rest the description. "Reads a file.\nGive a path."
     * gives the summary "Reads a file." and the description "Give a path.", and a single line
     * gives an empty description.
     */
    override fun getToolDescription() = annotation.description.trimIndent().trim().let {
      ToolDescription(summary = it.substringBefore('\n'), description = it.substringAfter('\n', "").trim())
    }

    /** The arguments are the method's parameters, described in the method's own description. */
    override fun getToolArguments(): Map<KParameter, ToolArgument>? = null

    /**
     * With the display text "Reading {path}" and the arguments {"path":"a.kt"}, the result is
     * "Reading a.kt". A value that isn't a primitive goes in as its JSON text, and a placeholder
     * with no matching argument stays as it is.
     */
    override fun getRunningDisplayText(args: JsonObject) =
      args.entries.fold(annotation.displayText) { text, (key, value) ->
        text.replace("{$key}", (value as? JsonPrimitive)?.content ?: value.toString())
      }

    override fun getCompletedDisplayText(args: JsonObject) = getRunningDisplayText(args)

    override fun createHandler(context: ToolContext, args: JsonObject) = object : ToolHandler {
      override suspend fun handle(): Response {
        // Parameter 0 is the receiver and parameter 1 the ToolContext, so every tool method must
        // declare its context first.
        val values = mutableMapOf<KParameter, Any?>(function.parameters[0] to this@DeclarativeToolSet, function.parameters[1] to context)
        for (parameter in function.parameters.drop(2)) {
          // Every remaining parameter must be present in the JSON, even one with a default value,
          // because callBy receives them all. A JSON null is present, so it goes on to decoding.
          val value = args[parameter.name!!]
                      ?: return Response(error = "Missing argument ${parameter.name}", executionStatus = Response.ToolExecutionStatus.MALFORMATTED_TOOL_CALL)
          values[parameter] = try {
            // Decoding failures are SerializationExceptions, which extend
            // IllegalArgumentException, so they are caught below.
            Json.decodeFromJsonElement(serializer(parameter.type), value)
          } catch (e: IllegalArgumentException) {
            return Response(error = "Invalid argument ${parameter.name}: ${e.message}", executionStatus = Response.ToolExecutionStatus.MALFORMATTED_TOOL_CALL)
          }
        }
        // The cast throws if the method returns anything other than a Response.
        return function.callBy(values) as Response
      }
    }
  }
}
