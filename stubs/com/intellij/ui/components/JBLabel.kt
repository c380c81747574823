// Stand-in for the IDE's JBLabel.
package com.intellij.ui.components

import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.SwingConstants

open class JBLabel(text: String, icon: Icon?, horizontalAlignment: Int) : JLabel(text, icon, horizontalAlignment) {
  companion object {
    const val CENTER = SwingConstants.CENTER
  }
}
