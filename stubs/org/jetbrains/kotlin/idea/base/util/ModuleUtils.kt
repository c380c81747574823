// Stand-in for the Kotlin IDE plug-in's module of a PSI element: the module whose folder (a source set's src/<name>,
// else a Gradle project's folder) holds the element's file most closely.
package org.jetbrains.kotlin.idea.base.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.psi.PsiElement

val PsiElement.module: Module?
  get() {
    val path = containingFile?.virtualFile?.path ?: return null
    return ModuleManager.getInstance(project).modules.mapNotNull { module ->
      val dir = module.linkedProjectPath ?: return@mapNotNull null
      val folder = if (module.externalModuleType == "sourceSet") "$dir/src/${module.linkedProjectId!!.substringAfterLast(':')}" else dir
      (module to folder).takeIf { path.startsWith("$folder/") }
    }.maxByOrNull { it.second.length }?.first
  }
