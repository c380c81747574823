package com.android.studio.ml.suggestion.controls

import java.awt.Dimension
import javax.swing.JPanel

/**
 * A [JPanel] whose preferred, minimum and maximum sizes are taken from [dimensionSupplier] when it
 * is added to a parent.
 */
internal class DynamicSizeComposePanel(private val dimensionSupplier: () -> Dimension) : JPanel() {
  init {
    // A 1x1 placeholder is used until the panel is added to a parent.
    preferredSize = Dimension(1, 1)
  }

  override fun addNotify() {
    super.addNotify()

    // The supplier is called on every add. Layout is invalidated only when the size actually
    // changes.
    val newDimension = dimensionSupplier()
    if (newDimension != preferredSize) {
      preferredSize = newDimension
      maximumSize = newDimension
      minimumSize = newDimension
      invalidate()
    }
  }
}
