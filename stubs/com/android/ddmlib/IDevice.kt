// Stand-in for a device and a running emulator: its serial, the apps installed on it, the app in the foreground, and
// shell commands answered from them (a UI hierarchy dump and a screenshot of what is shown).
package com.android.ddmlib

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

interface IDevice {
  val serialNumber: String
}

/** An app installed on a device: its id, the texts its screen shows, its background colour and the folder it was built from. */
class InstalledApp(val applicationId: String, var texts: List<String>, var background: Color = Color.WHITE, val sourceDir: String? = null)

class Emulator(override val serialNumber: String) : IDevice {
  val apps = LinkedHashMap<String, InstalledApp>()
  @Volatile
  var foregroundApp: InstalledApp? = null

  @Synchronized
  fun install(app: InstalledApp) {
    apps[app.applicationId] = app
  }

  /** Starts the installed app [applicationId] in the foreground; false when it is not installed. */
  @Synchronized
  fun start(applicationId: String) = apps[applicationId]?.also { foregroundApp = it } != null

  /** Answers `uiautomator dump` and `screencap -p`. */
  fun shell(command: String): ByteArray = when (command.substringBefore(' ')) {
    "uiautomator" -> uiDump().toByteArray()
    "screencap" -> screencap()
    else -> "/system/bin/sh: ${command.substringBefore(' ')}: not found".toByteArray()
  }

  /** The screen's elements: the foreground app's texts, or the launcher's app labels; each a line with its bounds. */
  private fun screen(): Triple<String, List<Pair<String, IntArray>>, Color> {
    val app = foregroundApp
    val texts = app?.texts ?: apps.keys.toList()
    return Triple(app?.applicationId ?: "com.android.launcher3",
                  texts.mapIndexed { i, text -> text to intArrayOf(48, 160 + i * 120, 1032, 260 + i * 120) },
                  app?.background ?: Color.DARK_GRAY)
  }

  /**
   * Gives this XML for every uiautomator command, whatever its arguments. On a device,
   * `uiautomator dump` writes its XML to a file unless it is pointed at /dev/tty, and even then a
   * line saying where it was dumped follows the XML.
   */
  private fun uiDump(): String {
    val (pkg, nodes, _) = screen()
    val clickable = foregroundApp == null
    return buildString {
      append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><hierarchy rotation=\"0\">")
      append("<node index=\"0\" text=\"\" class=\"android.widget.FrameLayout\" package=\"$pkg\" bounds=\"[0,0][$WIDTH,$HEIGHT]\">")
      nodes.forEachIndexed { i, (text, b) ->
        val escaped = text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
        append("<node index=\"$i\" text=\"$escaped\" class=\"android.widget.TextView\" package=\"$pkg\" clickable=\"$clickable\" ")
        append("bounds=\"[${b[0]},${b[1]}][${b[2]},${b[3]}]\" />")
      }
      append("</node></hierarchy>")
    }
  }

  /** The screen as a PNG: the background, and a bar for each text, as long as the text. */
  private fun screencap(): ByteArray {
    val (_, nodes, background) = screen()
    val image = BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.color = background
    g.fillRect(0, 0, WIDTH, HEIGHT)
    g.color = if (background.red + background.green + background.blue > 384) Color.BLACK else Color.WHITE
    nodes.forEach { (text, b) -> g.fillRect(b[0], b[1] + 30, minOf(b[2] - b[0], text.length * 28), 40) }
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
  }

  companion object {
    const val WIDTH = 1080
    const val HEIGHT = 2400
  }
}
