// Stand-in for the IDE's UI helpers: light/dark colours (the light one here), rounded borders, list cell renderers.
package com.intellij.ui

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.RenderingHints
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.ListCellRenderer
import javax.swing.border.AbstractBorder

open class JBColor(regular: Int, dark: Int) : Color(regular)

class RoundedLineBorder(private var color: Color, private val arc: Int, private val thickness: Int) : AbstractBorder() {
  fun setColor(color: Color) {
    this.color = color
  }

  override fun paintBorder(c: Component, g: Graphics, x: Int, y: Int, width: Int, height: Int) {
    val g2 = g.create() as Graphics2D
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g2.color = color
    g2.stroke = java.awt.BasicStroke(thickness.toFloat())
    g2.drawRoundRect(x, y, width - 1, height - 1, arc, arc)
    g2.dispose()
  }

  override fun getBorderInsets(c: Component) = Insets(thickness, thickness, thickness, thickness)
}

object IdeBorderFactory {
  fun createRoundedBorder(arc: Int, thickness: Int) = RoundedLineBorder(Color.GRAY, arc, thickness)
}

abstract class SimpleListCellRenderer<T> : JLabel(), ListCellRenderer<T> {
  abstract fun customize(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean)

  /**
   * Only customize runs here; IntelliJ's renderer first applies the list's font and selection
   * colours, so cells here keep the label's own.
   */
  override fun getListCellRendererComponent(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean): Component =
    apply { customize(list, value, index, selected, hasFocus) }

  companion object {
    fun <T> create(nullValue: String, getText: (T) -> String): SimpleListCellRenderer<T> = object : SimpleListCellRenderer<T>() {
      override fun customize(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean) {
        text = value?.let(getText) ?: nullValue
      }
    }
  }
}
