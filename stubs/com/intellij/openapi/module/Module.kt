// Stand-in for the IDE's modules: those of the project's Gradle build as its last Gradle sync read them, each with
// its external-system properties.
package com.intellij.openapi.module

import com.android.tools.idea.gradle.project.sync.GradleSyncState
import com.intellij.openapi.project.Project

class Module(
  val name: String,
  val project: Project,
  val linkedProjectId: String?,
  val rootProjectPath: String?,
  val linkedProjectPath: String?,
  val externalModuleType: String?,
) {
  override fun toString() = name
}

class ModuleManager private constructor(private val project: Project) {
  val modules: Array<Module>
    get() = GradleSyncState.getInstance(project).modules.toTypedArray()

  fun findModuleByName(name: String): Module? = modules.firstOrNull { it.name == name }

  companion object {
    /**
     * Each call makes a new manager, where the IDE keeps one per project.
     */
    fun getInstance(project: Project): ModuleManager = ModuleManager(project)
  }
}
