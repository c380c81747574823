// Stand-in for the model services the plug-in calls (embeddings, next-edit prediction, image generation): a local HTTP
// server on 127.0.0.1 that computes each answer from the request.
package com.intellij.idea

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

object ModelServer {
  /** An answer: its content type and body. */
  class Reply(val contentType: String, val body: ByteArray)

  /** Each route's path with the handler of its request body. */
  private val routes: Map<String, (ByteArray) -> Reply> = mapOf(
    "/v1/images:generate" to ::generateImage,
    "/v1beta/models/text-embedding" to Embeddings::reply,
    "/v1/nextEdit:predict" to NextEditModel::answer,
  )

  private var server: HttpServer? = null

  /** Starts the server once, on a free port, and returns its base URL. */
  @Synchronized
  fun start(): String {
    val running = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/") { exchange ->
        exchange.use {
          val route = routes.entries.firstOrNull { exchange.requestURI.path.startsWith(it.key) }
          val reply = try {
            route?.value?.invoke(exchange.requestBody.readBytes())
          } catch (e: Exception) {
            Reply("text/plain", e.toString().toByteArray()).also { exchange.sendResponseHeaders(400, it.body.size.toLong()) }
          }
          if (reply == null) {
            exchange.sendResponseHeaders(404, -1)
          } else {
            exchange.responseHeaders.add("Content-Type", reply.contentType)
            if (exchange.responseCode == -1) exchange.sendResponseHeaders(200, reply.body.size.toLong())
            exchange.responseBody.write(reply.body)
          }
        }
      }
      start()
      server = this
    }
    return "http://127.0.0.1:${running.address.port}"
  }
}
