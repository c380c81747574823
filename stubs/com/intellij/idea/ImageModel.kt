// Stand-in for the outside image-generation model: a PNG of the requested size drawn from the prompt (a background
// and one shape per word, their colours and places taken from the words).
package com.intellij.idea

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

fun generateImage(body: ByteArray): ModelServer.Reply {
  val request = Json.parseToJsonElement(body.decodeToString()).jsonObject
  val prompt = request["prompt"]!!.jsonPrimitive.content
  val width = request["width"]!!.jsonPrimitive.int
  val height = request["height"]!!.jsonPrimitive.int
  val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
  val g = image.createGraphics()
  g.color = Color(prompt.hashCode() and 0xFFFFFF)
  g.fillRect(0, 0, width, height)
  prompt.split(Regex("\\W+")).filter { it.isNotEmpty() }.forEach { word ->
    val hash = word.lowercase().hashCode()
    g.color = Color(hash.rotateLeft(8) and 0xFFFFFF)
    val size = maxOf(1, minOf(width, height) * (2 + (hash ushr 28)) / 20)
    val x = Math.floorMod(hash, maxOf(1, width - size))
    val y = Math.floorMod(hash / 7, maxOf(1, height - size))
    if (hash % 2 == 0) g.fillOval(x, y, size, size) else g.fillRect(x, y, size, size)
  }
  g.dispose()
  return ModelServer.Reply("image/png", ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())
}
