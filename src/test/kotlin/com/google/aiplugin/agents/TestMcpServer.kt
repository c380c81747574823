/*
 * Runs a Model Context Protocol server over standard input and output, for tests that talk to an
 * external tool server. main registers both tools and then connects a stdio transport. It then
 * blocks until the server reports that it has closed, so the process lives as long as the client
 * keeps the connection open.
 */
package com.google.aiplugin.agents

import io.modelcontextprotocol.kotlin.sdk.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.ImageContent
import io.modelcontextprotocol.kotlin.sdk.Implementation
import io.modelcontextprotocol.kotlin.sdk.ServerCapabilities
import io.modelcontextprotocol.kotlin.sdk.TextContent
import io.modelcontextprotocol.kotlin.sdk.Tool
import io.modelcontextprotocol.kotlin.sdk.server.Server
import io.modelcontextprotocol.kotlin.sdk.server.ServerOptions
import io.modelcontextprotocol.kotlin.sdk.server.StdioServerTransport
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.util.Base64

/** An MCP server on stdio with an `echo` tool (text and an image) and a `fail` tool (an error result). */
fun main() = runBlocking {
  // Only the tools capability is declared, with its one flag set to false, so clients are told
  // nothing about later changes to the tool list.
  val server = Server(Implementation("test-server", "1.0"), ServerOptions(ServerCapabilities(tools = ServerCapabilities.Tools(false))))
  server.addTool("echo", "Echoes its text", Tool.Input(buildJsonObject { putJsonObject("text") { put("type", "string") } })) { request ->
    val text = request.arguments["text"]?.jsonPrimitive?.content
    // A missing text argument makes the reply read "echo: null". The image part is three fixed
    // bytes, Base64-encoded, so a client test can check that non-text content passes through.
    CallToolResult(listOf(TextContent("echo: $text"), ImageContent(Base64.getEncoder().encodeToString(byteArrayOf(1, 2, 3)), "image/png")))
  }
  server.addTool("fail", "Always fails", Tool.Input(JsonObject(emptyMap()))) {
    // isError marks a failure inside the tool. The failure comes back as an ordinary result with
    // text, not as a protocol error.
    CallToolResult(listOf(TextContent("it failed")), isError = true)
  }
  val closed = CompletableDeferred<Unit>()
  // The close callback is registered before connect, so a close during or right after connecting
  // still completes the deferred.
  server.onClose { closed.complete(Unit) }
  server.connect(StdioServerTransport(System.`in`.asSource().buffered(), System.out.asSink().buffered()))
  // The wait on closed, not the connect call, keeps runBlocking and the process alive until the
  // server closes.
  closed.await()
}
