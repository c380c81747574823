// Stand-in for the IDE's PositionTracker: computes where its balloons go, again on revalidate().
package com.intellij.util.ui

import com.intellij.openapi.ui.popup.Balloon
import com.intellij.ui.awt.RelativePoint
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

abstract class PositionTracker<T>(val component: JComponent) {
  internal val balloons = CopyOnWriteArrayList<Balloon>()

  abstract fun recalculateLocation(balloon: T): RelativePoint

  @Suppress("UNCHECKED_CAST")
  fun revalidate() = balloons.forEach { it.show(recalculateLocation(it as T), it.position) }
}
