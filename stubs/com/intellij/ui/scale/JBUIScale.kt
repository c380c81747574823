// Stand-in for the IDE's JBUIScale (scale 1).
package com.intellij.ui.scale

object JBUIScale {
  /**
   * Always returns i unchanged, unlike the IDE, which multiplies by the UI scale factor.
   */
  fun scale(i: Int) = i
}
