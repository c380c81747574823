// Stand-in for the IDE's status bar widget manager: the project's status bar holds a widget of each available
// factory; updateWidget re-asks a factory whether its widget is available.
package com.intellij.openapi.wm.impl.status.widget

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.PluginDescriptor
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarImpl
import com.intellij.openapi.wm.StatusBarWidgetFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

@Service(Service.Level.PROJECT)
class StatusBarWidgetsManager(private val project: Project) : Disposable {
  val statusBar = StatusBarImpl()
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val factories = PluginDescriptor.extensions("statusBarWidgetFactory").map { PluginDescriptor.instantiate(it, null) as StatusBarWidgetFactory }
  private val widgetIds = HashMap<StatusBarWidgetFactory, String>()

  init {
    factories.forEach(::update)
  }

  fun updateWidget(factoryClass: Class<out StatusBarWidgetFactory>) = factories.filter { factoryClass.isInstance(it) }.forEach(::update)

  @Synchronized
  private fun update(factory: StatusBarWidgetFactory) {
    val shown = widgetIds[factory]
    val available = factory.isAvailable(project)
    if (available && shown == null) {
      val widget = factory.createWidget(project, scope)
      widgetIds[factory] = widget.ID()
      statusBar.addWidget(widget)
    } else if (!available && shown != null) {
      widgetIds.remove(factory)
      statusBar.removeWidget(shown)
    }
  }

  /**
   * This cancels the widgets' scope but leaves the widgets undisposed, where the IDE's manager
   * disposes them as the project closes.
   */
  override fun dispose() = scope.cancel()
}
