// Stand-in for the IDE's JBUI: scaled sizes, insets, borders and the theme's editor border colour (scale 1).
package com.intellij.util.ui

import java.awt.Color
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.border.Border

object JBUI {
  /**
   * Always returns i unchanged, where the IDE multiplies by the UI scale factor.
   */
  fun scale(i: Int) = i

  fun insets(all: Int) = Insets(all, all, all, all)

  object Borders {
    fun compound(outside: Border?, inside: Border?): Border = BorderFactory.createCompoundBorder(outside, inside)

    fun emptyLeft(offset: Int): Border = BorderFactory.createEmptyBorder(0, offset, 0, 0)

    fun emptyRight(offset: Int): Border = BorderFactory.createEmptyBorder(0, 0, 0, offset)

    fun customLine(color: Color, top: Int, left: Int, bottom: Int, right: Int): Border =
      BorderFactory.createMatteBorder(top, left, bottom, right, color)
  }

  object CurrentTheme {
    object Editor {
      /**
       * A fixed colour, where the IDE's colour follows the current theme.
       */
      val BORDER_COLOR: Color = Color(0xC9CCD6)
    }
  }
}
