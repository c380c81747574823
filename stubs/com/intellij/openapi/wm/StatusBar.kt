// Stand-in for the IDE's status bar: widgets from the `statusBarWidgetFactory` extensions of plugin.xml, each shown as
// its presentation's icon with its tooltip.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import java.awt.FlowLayout
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

interface StatusBarWidgetFactory {
  fun getId(): String

  fun getDisplayName(): String

  fun isAvailable(project: Project): Boolean = true

  fun createWidget(project: Project, scope: CoroutineScope): StatusBarWidget
}

interface StatusBarWidget : Disposable {
  fun ID(): String

  fun getPresentation(): WidgetPresentation?

  fun install(statusBar: StatusBar) {}

  override fun dispose() {}

  interface WidgetPresentation

  interface IconPresentation : WidgetPresentation {
    val icon: Icon
    val tooltipText: String
  }

  interface Multiframe : StatusBarWidget {
    fun copy(): StatusBarWidget
  }
}

interface StatusBar {
  fun updateWidget(id: String)
}

/** A row of widget labels. */
class StatusBarImpl : JPanel(FlowLayout(FlowLayout.RIGHT, 6, 2)), StatusBar {
  private val widgets = LinkedHashMap<String, Pair<StatusBarWidget, JLabel>>()

  fun getWidget(id: String): StatusBarWidget? = synchronized(widgets) { widgets[id]?.first }

  fun addWidget(widget: StatusBarWidget) {
    val label = JLabel()
    synchronized(widgets) { widgets[widget.ID()] = widget to label }
    add(label)
    widget.install(this)
    updateWidget(widget.ID())
  }

  fun removeWidget(id: String) {
    val (widget, label) = synchronized(widgets) { widgets.remove(id) } ?: return
    remove(label)
    Disposer.dispose(widget)
    revalidate()
    repaint()
  }

  /**
   * Only icon presentations are drawn, and others leave the label as it was, where the IDE also
   * shows text presentations.
   */
  override fun updateWidget(id: String) = SwingUtilities.invokeLater {
    val (widget, label) = synchronized(widgets) { widgets[id] } ?: return@invokeLater
    (widget.getPresentation() as? StatusBarWidget.IconPresentation)?.let {
      label.icon = it.icon
      label.toolTipText = it.tooltipText
    }
    revalidate()
    repaint()
  }
}
