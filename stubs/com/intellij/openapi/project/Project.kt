// Stand-in for the IDE's project: a folder on disk with its services.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ServiceContainer

interface Project : Disposable {
  val basePath: String?
  val name: String
  val isDisposed: Boolean

  fun <T : Any> getService(serviceClass: Class<T>): T

  val messageBus: com.intellij.util.messages.MessageBus
    get() = com.intellij.util.messages.MessageBus.of(this)
}

/** A project opened on [basePath]; its project services come from plugin.xml. */
class ProjectImpl(override val basePath: String) : Project {
  private val services = ServiceContainer(this)
  /**
   * The name is always the folder's name, where the IDE can take a project name stored in its
   * settings.
   */
  override val name: String = java.io.File(basePath).name
  override var isDisposed = false
    private set

  init {
    ProjectManager.opened(this)
  }

  override fun <T : Any> getService(serviceClass: Class<T>): T = services.get(serviceClass)

  override fun dispose() {
    isDisposed = true
    ProjectManager.closed(this)
    services.dispose()
  }
}
