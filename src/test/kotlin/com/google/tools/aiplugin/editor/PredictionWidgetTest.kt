/*
 * Checks the prediction status bar widget. It covers the icon and tooltip after a failed request
 * and after an answer that arrives for a document changed in the meantime. It also checks that the
 * widget shows only while the setting is on. The outdated case uses a local HttpServer that edits
 * the document before it replies.
 */
package com.google.tools.aiplugin.editor

import com.google.tools.aiplugin.editor.predictionservices.configuration.NextEditPredictionSettings
import com.intellij.icons.AllIcons
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PredictionWidgetTest {
  private val text = "val count = 1\nprintln(count)\n"

  @Test
  fun `a failed prediction shows the error icon with the failure in the tooltip`() {
    // Binding port 0 gives a free port, and closing it at once leaves a port where requests are
    // refused.
    val closedPort = ServerSocket(0).use { it.localPort }
    EditorFixture(text, "http://127.0.0.1:$closedPort").use { f ->
      val widget = waitFor { f.widget() }
      // The edit triggers a prediction request, which then fails.
      f.type("count", "total")
      waitFor { widget.takeIf { it.icon == AllIcons.General.BalloonError } }
      assertTrue(widget.tooltipText.startsWith("Next Edit Prediction Status: failed"))
    }
  }

  @Test
  fun `an answer for a document that changed meanwhile is dropped with the warning icon`() {
    // lateinit because the server's handler exists before the fixture does. It is assigned before
    // the typing that sends the request.
    lateinit var fixture: EditorFixture
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/") { exchange ->
        exchange.requestBody.readBytes()
        edt { fixture.document.insertString(0, "\n") }
        // The declared length must match the body written.
        val body = """{"deltas":[{"line":2,"offset":8,"before":"count","after":"total"}]}""".toByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
      }
      start()
    }
    try {
      EditorFixture(text, "http://127.0.0.1:${server.address.port}").use { f ->
        fixture = f
        val widget = waitFor { f.widget() }
        f.type("count", "total")
        waitFor { widget.takeIf { it.icon == AllIcons.General.BalloonWarning } }
        assertEquals("Next Edit Prediction Status: outdated, the document changed", widget.tooltipText)
        // The dropped answer leaves no session.
        assertNull(f.session())
      }
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun `the widget is shown only while the setting is on`(): Unit = EditorFixture(text).use { f ->
    val settings = NextEditPredictionSettings.getInstance()
    assertNotNull(waitFor { f.widget() })
    try {
      settings.isEnabled = false
      // waitFor needs a non-null value, so true.takeIf turns the absence of the widget into one.
      waitFor { true.takeIf { f.widget() == null } }
      settings.isEnabled = true
      assertNotNull(waitFor { f.widget() })
    } finally {
      settings.isEnabled = true
    }
  }
}
