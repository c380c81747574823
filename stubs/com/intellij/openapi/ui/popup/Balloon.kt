// Stand-in for the IDE's balloons: a panel shown in the popup layer of the window over a RelativePoint, beside it
// (below, above); with a PositionTracker it follows its component when that moves or the tracker revalidates.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.ui.PositionTracker
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Insets
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLayeredPane
import javax.swing.JPanel
import javax.swing.SwingUtilities

class Balloon internal constructor(val content: JComponent, fill: Color?, borderColor: Color?, borderInsets: Insets) : Disposable {
  enum class Position { below, above }

  private val panel = JPanel(BorderLayout()).apply {
    add(content)
    background = fill ?: Color(0xF7F7F7)
    isOpaque = fill == null || fill.alpha > 0
    border = BorderFactory.createMatteBorder(borderInsets.top, borderInsets.left, borderInsets.bottom, borderInsets.right, borderColor ?: Color.GRAY)
  }
  var target: RelativePoint? = null
    private set
  var position: Position = Position.below
    private set
  val isDisposed: Boolean
    get() = Disposer.isDisposed(this)

  fun show(target: RelativePoint, position: Position) {
    this.target = target
    this.position = position
    JBPopupFactory.getInstance().shown.addIfAbsent(this)
    val layeredPane = SwingUtilities.getRootPane(target.component)?.layeredPane ?: return
    val point = SwingUtilities.convertPoint(target.component, target.point, layeredPane)
    val size = panel.preferredSize
    val y = if (position == Position.above) point.y - size.height else point.y
    panel.setBounds(point.x - size.width / 2, y, size.width, size.height)
    panel.validate()
    if (panel.parent == null) layeredPane.add(panel, JLayeredPane.POPUP_LAYER as Any)
    layeredPane.repaint()
  }

  fun show(tracker: PositionTracker<Balloon>, position: Position) {
    tracker.component.addComponentListener(object : ComponentAdapter() {
      override fun componentMoved(e: ComponentEvent) = tracker.revalidate()
    })
    tracker.balloons.add(this)
    Disposer.register(this) { tracker.balloons.remove(this) }
    show(tracker.recalculateLocation(this), position)
  }

  override fun dispose() {
    JBPopupFactory.getInstance().shown.remove(this)
    panel.parent?.let {
      it.remove(panel)
      it.repaint()
    }
  }
}

class BalloonBuilder internal constructor(private val content: JComponent) {
  private var fill: Color? = null
  private var borderColor: Color? = null
  private var borderInsets = Insets(1, 1, 1, 1)

  /**
   * These setters ignore their arguments, so this balloon never animates and draws no callout or
   * shadow. It never hides on its own after an action, a key or a click outside, or when the frame
   * is resized. The IDE's balloons do each of these as set.
   */
  fun setAnimationCycle(time: Int) = this
  fun setHideOnAction(hide: Boolean) = this
  fun setHideOnKeyOutside(hide: Boolean) = this
  fun setHideOnClickOutside(hide: Boolean) = this
  fun setHideOnFrameResize(hide: Boolean) = this
  fun setShowCallout(show: Boolean) = this
  fun setShadow(shadow: Boolean) = this
  fun setFillColor(color: Color) = apply { fill = color }
  fun setBorderColor(color: Color?) = apply { borderColor = color }
  fun setBorderInsets(insets: Insets) = apply { borderInsets = insets }

  fun createBalloon() = Balloon(content, fill, borderColor, borderInsets)
}

class JBPopupFactory private constructor() {
  /** The balloons shown and not yet disposed. */
  val shown = CopyOnWriteArrayList<Balloon>()

  fun createBalloonBuilder(content: JComponent) = BalloonBuilder(content)

  companion object {
    private val instance = JBPopupFactory()

    fun getInstance() = instance
  }
}
