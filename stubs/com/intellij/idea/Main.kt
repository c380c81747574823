// Stand-in for the IDE and its agent chat: opens a folder as a project, loads the plug-in from plugin.xml and reads
// commands from stdin, one per line (see README).
package com.intellij.idea

import com.android.studio.ml.bot.agents.tools.prd.approval.PrdApprover
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.describe
import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.permissions.PermissionRequest
import com.google.aiplugin.agents.toFunctionCallResponseStatus
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus.AskForPermission
import com.google.aiplugin.agents.tools.argKlass
import com.google.aiplugin.agents.tools.plan.PlanManager
import com.google.aiplugin.mcp.McpTool
import com.intellij.openapi.components.ApplicationServices
import com.intellij.openapi.components.PluginDescriptor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.serializer
import java.io.BufferedReader
import java.io.File
import java.util.UUID
import kotlin.reflect.full.starProjectedType

/** The host's side of the plug-in: its tools and a chat session over [input]. */
class Host(val project: Project, val input: BufferedReader, val out: (String) -> Unit) {
  val invocationContext = InvocationContext(project, UUID.randomUUID().toString())
  private val json = Json { ignoreUnknownKeys = true }

  fun tools(): List<Tool<*>> = PluginDescriptor.extensions("toolsProvider")
    .flatMap { (PluginDescriptor.instantiate(it, null) as ToolsProvider).getTools(project) }

  fun tool(name: String) = tools().firstOrNull { it.name == name }

  /** Runs the tool [name] with [jsonArgs], answering its permission requests from [input]. */
  fun call(name: String, jsonArgs: String): Response? {
    val tool = tool(name) ?: return Response(error = "no tool named $name").also { out("no tool named $name") }
    @Suppress("UNCHECKED_CAST")
    val args = json.decodeFromString(serializer(tool.argKlass.starProjectedType), jsonArgs.ifBlank { "{}" })!!
    val provider = SettableApprovalProvider()
    val context = ToolContext(project, provider, invocationContext)
    val handler = if (tool is McpTool) tool.createHandler(context, toValue(json.parseToJsonElement(jsonArgs.ifBlank { "{}" })) as Map<String, Any?>)
                  else (tool as Tool<Any>).createHandler(context, args)
    // The handler starts at once, and the approval prompts run beside it; if the user does not
    // accept the PRD, the call is cancelled and gives a null response instead of failing.
    val response = runBlocking {
      val handling = async(start = CoroutineStart.UNDISPATCHED) { handler.handle() }
      val asking = (handler as? ToolHandlerWithApproval)?.let { withApproval ->
        launch(Dispatchers.IO) {
          withApproval.state.collect { state -> (state.approvalStatus as? AskForPermission)?.let { ask(it, provider) } }
        }
      }
      // The input's end cancels the approval's wait.
      val accepting = (handler as? PrdApprover)?.let { launch(Dispatchers.IO) { if (!awaitAccept(it)) handling.cancel() } }
      try {
        handling.await()
      } catch (e: CancellationException) {
        out("cancelled: PRD ${(handler as PrdApprover).state.value}")
        null
      }.also { asking?.cancel(); accepting?.cancel() }
    }
    showScreenshotWindow(tool, args, handler)
    out("status: ${response?.status}")
    out("error: ${response?.error}")
    out("execution status: ${response?.executionStatus} (${response?.executionStatus?.toFunctionCallResponseStatus()})")
    response?.blob?.let { out("blob: ${it.mimeType}, ${it.data.size} bytes") }
    PlanManager.getPlan(invocationContext.sessionId)?.takeIf { name == "write_initial_plan" || name == "complete_step" }?.let { plan ->
      out("plan:")
      plan.steps.forEach { out("  [${it.state}] ${it.id}: ${it.description}") }
    }
    return response
  }

  /**
   * Unlike the IDE, which asks in its chat window, this answers a permission request with a number
   * typed on stdin or a click in the permission window, whichever comes first; the end of input
   * counts as a rejection.
   */
  private fun ask(request: AskForPermission, provider: SettableApprovalProvider) {
    val options = request.approvalOptions ?: PermissionRequest.ApprovalOptions(
      null, "The agent wants to run a tool", "Allow this call?", null,
      listOf("Accept" to { PermissionDecision.APPROVED }, "Reject" to { PermissionDecision.DENIED }))
    out("permission: ${options.title}")
    out("  ${options.question}")
    request.rationale?.let { out("  rationale: $it") }
    options.options.forEachIndexed { i, (text, _) -> out("  ${i + 1}. $text") }
    val clicked = showPermissionWindow(request)
    while (true) {
      out("choose 1-${options.options.size}:")
      while (clicked != null && !clicked.isDone && !input.ready()) Thread.sleep(50)
      if (clicked?.isDone == true) return provider.onChoice(clicked.get())
      val line = input.readLine() ?: return provider.onChoice(PermissionDecision.DENIED)
      val choice = line.trim().toIntOrNull()?.let { options.options.getOrNull(it - 1) }
      if (choice != null) return provider.onChoice(choice.second()).also { clicked?.cancel(false) }
    }
  }

  /** Opens [path] (absolute or relative to the project) in an editor, which becomes the selected one. */
  fun open(path: String) {
    val file = LocalFileSystem.getInstance().findFileByIoFile(File(path).let { if (it.isAbsolute) it else File(project.basePath, path) })
    out(if (file != null && FileEditorManager.getInstance(project).openTextEditor(file)?.also { showEditor(it) } != null) "opened ${file.path}" else "no file $path")
  }

  fun run() {
    out("project ${project.basePath}; type a command (tools, describe NAME, call NAME JSON, open FILE, quit)")
    while (true) {
      val line = input.readLine()?.trim() ?: break
      val command = line.substringBefore(' ')
      val rest = line.substringAfter(' ', "").trim()
      try {
        when (command) {
          "" -> {}
          @Suppress("DEPRECATION")
          "tools" -> tools().forEach { out("${it.name}: ${it.description.ifEmpty { it.describe(brief = true) }}") }
          "describe" -> out(tool(rest)?.describe() ?: "no tool named $rest")
          "call" -> call(rest.substringBefore(' '), rest.substringAfter(' ', ""))
          "open" -> open(rest)
          "quit" -> break
          else -> if (!promptCommand(command, rest) && !studioCommand(command, rest) && !ragCommand(command, rest) &&
            !editorCommand(command, rest)) {
            out("unknown command: $command")
          }
        }
      } catch (e: Exception) {
        out("failed: $e")
      }
    }
  }
}

/** The Kotlin value of a JSON element: maps, lists, strings, numbers, booleans and null. */
private fun toValue(element: JsonElement): Any? = when (element) {
  is JsonObject -> element.mapValues { toValue(it.value) }
  is JsonArray -> element.map(::toValue)
  is JsonNull -> null
  is JsonPrimitive -> if (element.isString) element.content else element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull
}

/**
 * Unlike the IDE's launcher, which starts the full application, this opens the folder in the first
 * argument (or the working directory) as the only project, reads commands from stdin until input
 * ends or `quit`, and then exits with code 0.
 */
fun main(args: Array<String>) {
  val dir = File(args.firstOrNull() ?: ".").canonicalFile
  val project = ProjectImpl(dir.path.replace('\\', '/'))
  startStudioStandIns()
  if (System.getProperty("studiobot.embedding.url") == null) System.setProperty("studiobot.embedding.url", ModelServer.start())
  Host(project, System.`in`.bufferedReader()) { println(it) }.run()
  Disposer.dispose(project)
  Disposer.dispose(ApplicationServices)
  kotlin.system.exitProcess(0)
}
