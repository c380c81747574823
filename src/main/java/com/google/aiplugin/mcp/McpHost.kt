/*
 * Starts the project's MCP servers as child processes, connects an MCP client to each over the
 * process's stdin and stdout, and exposes their tools as agent tools. servers is lazy: the first
 * access reads the config, starts every server and lists its tools, and later accesses reuse that
 * list. A server that fails to connect is logged and left out. McpToolsProvider wraps each listed
 * tool in an McpTool, whose handler calls the tool through that server's client. dispose destroys
 * every process started, including those whose connection failed.
 */
package com.google.aiplugin.mcp

import com.google.aiplugin.agents.McpToolWrapperHandler
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import io.modelcontextprotocol.kotlin.sdk.CallToolResultBase
import io.modelcontextprotocol.kotlin.sdk.Implementation
import io.modelcontextprotocol.kotlin.sdk.ListToolsRequest
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.client.StdioClientTransport
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

/**
 * The project's MCP servers, listed in `.idea/mcp.json` as `[{"name": …, "command": …, "args": […]}]`, each started
 * and connected over stdio when first needed.
 */
class McpHost(private val project: Project) : Disposable {
  @Serializable
  data class ServerConfig(val name: String, val command: String, val args: List<String> = emptyList())

  /** A connected server with its tools. */
  class Server(val name: String, val client: Client, val tools: List<io.modelcontextprotocol.kotlin.sdk.Tool>)

  /**
   * Every started process, kept so that dispose can destroy it; access is synchronized on the
   * list.
   */
  private val processes = mutableListOf<Process>()

  val servers: List<Server> by lazy {
    /**
     * With no base path or no config file there are no servers.
     */
    val file = project.basePath?.let { File(it, ".idea/mcp.json") }?.takeIf { it.isFile } ?: return@lazy emptyList()
    /**
     * Decoding sits outside the per-server try, so only a failing connect drops a single server.
     */
    Json.decodeFromString<List<ServerConfig>>(file.readText()).mapNotNull { config ->
      try {
        connect(config)
      } catch (e: Exception) {
        Logger.getInstance(McpHost::class.java).warn("MCP server ${config.name} failed to start", e)
        null
      }
    }
  }

  /**
   * Starts one server, connects to it and lists its tools, or throws after destroying the process.
   */
  private fun connect(config: ServerConfig): Server {
    // The server runs in the project's base directory. Its stderr is discarded, so an unread error
    // pipe cannot fill up and stall it.
    val process = ProcessBuilder(listOf(config.command) + config.args).directory(project.basePath?.let(::File))
      .redirectError(ProcessBuilder.Redirect.DISCARD).start()
    // The process is registered before connecting, so dispose also reaches processes whose
    // connection fails.
    synchronized(processes) { processes.add(process) }
    val client = Client(Implementation("aiplugin", "1.0"))
    // A server that exits at once never answers, so the connection and the first listing are bounded in time.
    return try {
      // runBlocking ties up the thread that first reads servers, for up to the timeout per server.
      runBlocking {
        withTimeout(CONNECT_TIMEOUT_MS) {
          // The process's stdout is the client's input and its stdin the client's output.
          client.connect(StdioClientTransport(process.inputStream.asSource().buffered(), process.outputStream.asSink().buffered()))
          // A null listing gives a server with no tools.
          Server(config.name, client, client.listTools(ListToolsRequest())?.tools.orEmpty())
        }
      }
    } catch (e: Exception) {
      // The process is destroyed and the exception rethrown, so the caller in servers logs it and
      // skips this server.
      process.destroy()
      throw e
    }
  }

  suspend fun callTool(client: Client, tool: io.modelcontextprotocol.kotlin.sdk.Tool, arguments: Map<String, Any?>): CallToolResultBase? =
    client.callTool(tool.name, arguments)

  override fun dispose() {
    synchronized(processes) { processes.forEach { it.destroy() } }
  }

  companion object {
    /**
     * Five seconds cover both the connection and the first tool listing.
     */
    private const val CONNECT_TIMEOUT_MS = 5_000L

    /**
     * One McpHost per project, held as a project service.
     */
    fun getInstance(project: Project): McpHost = project.service()
  }
}

/** A tool of an MCP server; a call runs through [McpToolWrapperHandler] with the call's JSON arguments. */
class McpTool(val server: McpHost.Server, val mcpTool: io.modelcontextprotocol.kotlin.sdk.Tool) : Tool<NoArgs> {
  /**
   * The server's tool name is used as it is, with no server prefix.
   */
  override val name: String = mcpTool.name

  @Deprecated("Use a `@ToolDescription` (and `@ToolResult` and `@ToolArgument`) annotation instead.")
  override val description: String = mcpTool.description ?: "Calls ${mcpTool.name} of the MCP server ${server.name}"

  /** The server's description of the tool and its input schema. */
  @Suppress("DEPRECATION")
  override fun getToolDescription() =
    ToolDescription(description, "Input schema: " + Json.encodeToString(io.modelcontextprotocol.kotlin.sdk.Tool.Input.serializer(), mcpTool.inputSchema))

  override fun getRunningDisplayText(args: NoArgs) = "Calling ${mcpTool.name} (${server.name})"

  override fun getCompletedDisplayText(args: NoArgs) = "Called ${mcpTool.name} (${server.name})"

  /**
   * Called with NoArgs, the tool runs with an empty argument map.
   */
  override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler = createHandler(context, emptyMap())

  /**
   * Builds the handler with the call's own arguments, passed on to the server as they are.
   */
  fun createHandler(context: ToolContext, arguments: Map<String, Any?>) =
    McpToolWrapperHandler(context, NoArgs(), server.client, mcpTool, arguments)
}

/** Offers the tools of the project's MCP servers. */
class McpToolsProvider : ToolsProvider {
  /**
   * A null project gives no tools. Otherwise reading servers here starts the servers on first use.
   */
  override fun getTools(project: Project?): List<Tool<*>> =
    project?.let { McpHost.getInstance(it).servers.flatMap { server -> server.tools.map { tool -> McpTool(server, tool) } } }.orEmpty()
}
