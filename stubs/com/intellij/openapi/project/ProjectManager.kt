// Stand-in for the IDE's ProjectManager: the projects open now.
package com.intellij.openapi.project

import java.util.concurrent.CopyOnWriteArrayList

object ProjectManager {
  private val open = CopyOnWriteArrayList<Project>()

  val openProjects: Array<Project>
    get() = open.toTypedArray()

  fun getInstance() = this

  internal fun opened(project: Project) = open.add(project)

  internal fun closed(project: Project) = open.remove(project)
}
