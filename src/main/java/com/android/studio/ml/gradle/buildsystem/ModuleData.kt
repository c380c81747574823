package com.android.studio.ml.gradle.buildsystem

import com.intellij.openapi.module.Module

/** A module of a Gradle project, with its Gradle path and the external-system properties it was grouped by. */
data class ModuleData(
  val module: Module,
  val externalModuleType: String?,
  val gradlePath: String,
  val rootProjectPath: String?,
  val linkedProjectPath: String?,
)

/** A source-set module of a Gradle project, e.g. `main`. */
data class SourceSetModuleData(val module: Module, val sourceSetName: String)

/** A Gradle project: its holder module and its source-set modules. */
data class ProjectData(val rootModule: ModuleData, val sourceSetModules: List<SourceSetModuleData>)
