// Stand-in for the IDE's colour scheme: text attribute and colour keys with their defaults, the platform's own and
// those plugin.xml adds (`additionalTextAttributes` scheme files of `<option name="KEY">` entries).
package com.intellij.openapi.editor.colors

import com.intellij.openapi.components.PluginDescriptor
import com.intellij.openapi.editor.markup.TextAttributes
import org.w3c.dom.Element
import java.awt.Color
import javax.xml.parsers.DocumentBuilderFactory

class TextAttributesKey private constructor(val externalName: String) {
  val defaultAttributes: TextAttributes
    @JvmName("defaults") get() = Scheme.attributes[externalName] ?: TextAttributes()

  fun getDefaultAttributes() = defaultAttributes

  companion object {
    /**
     * Each call makes a new key object, while the IDE returns the same registered key for the same
     * name.
     */
    fun createTextAttributesKey(externalName: String) = TextAttributesKey(externalName)
  }
}

class ColorKey private constructor(val externalName: String, val defaultColor: Color?) {
  companion object {
    fun createColorKey(externalName: String, defaultColor: Color? = null) = ColorKey(externalName, defaultColor)
  }
}

object EditorColorsUtil {
  /**
   * The key's default colour is always returned, while the IDE first looks the key up in the
   * global colour scheme.
   */
  fun getGlobalOrDefaultColor(key: ColorKey): Color? = key.defaultColor
}

private object Scheme {
  /** The platform's defaults for the keys the plug-in reads. */
  private val platform = mapOf(
    "INLAY_DEFAULT" to TextAttributes(Color(0x787878), Color(0xEDEDED)),
    "DIFF_CONFLICT" to TextAttributes(null, Color(0xFFD5CC)),
    "DIFF_INSERTED" to TextAttributes(null, Color(0xBEE6BE)),
  )

  val attributes: Map<String, TextAttributes> by lazy {
    val loader = Scheme::class.java.classLoader
    platform + PluginDescriptor.elements.filter { it.tagName == "additionalTextAttributes" }.flatMap { extension ->
      val root = loader.getResourceAsStream(extension.getAttribute("file").removePrefix("/"))!!
        .use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
      root.getElementsByTagName("option").let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }
        .filter { it.parentNode.nodeName == "attributes" || it.parentNode.nodeName == "scheme" }
        .map { option -> option.getAttribute("name") to option.attributes() }
    }
  }

  private fun Element.attributes(): TextAttributes {
    val values = getElementsByTagName("option").let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }
      .associate { it.getAttribute("name") to Color(it.getAttribute("value").let { v -> if (v.length == 6) "FF$v" else v }.toLong(16).toInt(), true) }
    return TextAttributes(values["FOREGROUND"], values["BACKGROUND"])
  }
}
