// Stand-in for the Android IDE's context-sharing setting: whether prompts may carry the project's files, off until set.
package com.android.tools.idea.studiobot.configuration

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class ContextSharingSettingsProvider private constructor() {
  @Volatile
  var isContextSharingAllowed = false

  companion object {
    @JvmStatic
    fun isContextSharingAllowed(project: Project) = project.service<ContextSharingSettingsProvider>().isContextSharingAllowed

    @JvmStatic
    fun setContextSharingAllowed(project: Project, allowed: Boolean) {
      project.service<ContextSharingSettingsProvider>().isContextSharingAllowed = allowed
    }
  }
}
