// Stand-in for the IDE's external-system properties of a module (set by the Gradle sync).
package com.intellij.openapi.externalSystem

import com.intellij.openapi.module.Module

class ExternalSystemModulePropertyManager private constructor(private val module: Module) {
  val linkedProjectId get() = module.linkedProjectId
  val rootProjectPath get() = module.rootProjectPath
  val linkedProjectPath get() = module.linkedProjectPath
  val externalModuleType get() = module.externalModuleType

  companion object {
    /**
     * Each call returns a new wrapper, while the IDE keeps one instance per module.
     */
    fun getInstance(module: Module) = ExternalSystemModulePropertyManager(module)
  }
}
