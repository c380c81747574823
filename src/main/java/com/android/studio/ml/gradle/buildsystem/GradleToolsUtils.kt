/*
 * Maps an IDE project's Gradle-linked modules to Gradle paths and wraps tool results in Response
 * objects. buildModulesMap reads each module's external-system properties and normalizes its
 * Gradle path. It then groups modules by linked project path and pairs each project's holder
 * module with its source-set modules, naming them through sourceSetName. fullTaskPath joins a
 * Gradle path with a task name, and the error and success helpers build Response values with fixed
 * messages and statuses. handleCheckingSyncState runs a tool block and prefixes a sync-state
 * warning onto its status and error text.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.tools.idea.gradle.project.sync.GradleSyncState
import com.google.aiplugin.agents.Response
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.util.ThreeState

@Suppress("UnstableApiUsage")
fun Project.buildModulesMap(): Map<String, ProjectData> {
  val moduleManager = ModuleManager.getInstance(this)
  val modules: Array<Module> = moduleManager.modules
  return modules.asSequence()
    .map {
      val externalPropertyManager = ExternalSystemModulePropertyManager.getInstance(it)
      // Modules without a linked project id map to null and are dropped by filterNotNull below.
      val linkedProjectId = externalPropertyManager.linkedProjectId ?: return@map null
      val gradlePath = linkedProjectId
      val rootProjectPath = externalPropertyManager.rootProjectPath
      val linkedProjectPath = externalPropertyManager.linkedProjectPath

      val projectName = this.name
      val path =
        when {
          // Only modules of the root build (root and linked paths equal) lose the project-name
          // prefix. For project MyApp, id MyApp becomes ":" and MyApp:app becomes ":app", while
          // ids from other builds stay unchanged.
          gradlePath == projectName -> if (rootProjectPath == linkedProjectPath) ":" else gradlePath
          gradlePath.startsWith("$projectName:") -> if (rootProjectPath == linkedProjectPath) gradlePath.substring(projectName.length) else gradlePath
          else -> gradlePath
        }
      ModuleData(
        module = it,
        externalModuleType = externalPropertyManager.externalModuleType,
        gradlePath = path,
        rootProjectPath,
        linkedProjectPath,
      )
    }
    .filterNotNull()
    .groupBy { it.linkedProjectPath }
    .filter { modulesPerProject ->
      // keep only projects that have at least one source set module
      modulesPerProject.value.any { it.externalModuleType == "sourceSet" }
    }
    .values
    .mapNotNull { modulesPerProject ->
      val rootModule = modulesPerProject.singleOrNull { it.externalModuleType == null } ?: return@mapNotNull null

      val sourceSetModules = modulesPerProject.asSequence()
        .filter { it != rootModule }
        .filter { it.externalModuleType == "sourceSet" }
        .map {
          SourceSetModuleData(it.module, sourceSetName(rootModule, it))
        }.toList()

      // The key is the holder's normalized Gradle path, and groups without exactly one untyped
      // module were already dropped by singleOrNull.
      return@mapNotNull rootModule.gradlePath to ProjectData(rootModule, sourceSetModules)
    }
    .toMap()
}

@Suppress("UnstableApiUsage")
private fun sourceSetName(holderModule: ModuleData, sourceSetModule: ModuleData): String {
  val rootPath = holderModule.gradlePath
  // Skips the holder path plus its colon separator. Holder ":app" with source set ":app:main"
  // gives substring(5) = "main", while root holder ":" skips one character, so ":main" gives
  // "main".
  val rootModulePathLen = if (rootPath == ":") 1 else rootPath.length + 1
  return sourceSetModule.gradlePath.substring(rootModulePathLen)
}

fun fullTaskPath(gradlePath: String, taskName: String?): String {
  // The root path already ends in a colon, so ":" with task build gives ":build", while ":app"
  // gives ":app:build".
  return when (gradlePath) {
    ":" -> ":$taskName"
    else -> "$gradlePath:$taskName"
  }
}

fun errorModuleNotFound(subprojectPath: String) : Response {
  return Response(
    error = "Failed to find module for gradle project $subprojectPath",
    executionStatus = Response.ToolExecutionStatus.GRADLE_ERR_MODULE_NOT_FOUND,
  )
}

fun errorArtifactNotFoundInProject(artifactName: String, subprojectPath: String) : Response {
  return Response(
    error = "Failed to find artifact '$artifactName' for gradle project $subprojectPath",
    executionStatus = Response.ToolExecutionStatus.GRADLE_ERR_ARTIFACT_NOT_FOUND,
  )
}

fun errorNoModules() : Response {
  return Response(
    error = "No modules found",
  )
}

fun errorNoBuildFile(subprojectPath: String) : Response {
  return Response(
    error = "Failed to find Build File location for $subprojectPath",
    executionStatus = Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND,
  )
}

fun successResponse(content: String) : Response {
  return Response(
    status = content,
    executionStatus = Response.ToolExecutionStatus.OK,
  )
}

/**
 * Disabling HTML escaping keeps characters such as < and = literal in the pretty-printed JSON.
 */
fun createGson(): Gson = GsonBuilder()
  .setPrettyPrinting()
  .disableHtmlEscaping()
  .create()

private fun Project.syncStateWarning(): String? {
  val state = GradleSyncState.getInstance(this)
  // Checks run in this order, so an in-progress sync hides a failed or needed one; null means no
  // warning.
  return when {
    state.isSyncInProgress -> "Gradle Sync is in progress, provided information might be incomplete or out of date."
    state.lastSyncFailed() -> "Last Gradle Sync failed, provided information might be incomplete or out of date."
    state.isSyncNeeded == ThreeState.YES -> "Gradle Sync is needed, provided information might be incomplete or out of date."
    else -> null
  }
}

fun Project.handleCheckingSyncState(wrappedBlock: () -> Response) : Response {
  // The warning is read before the block runs, so it reflects the sync state at the start of the
  // call.
  val syncStateWarning = syncStateWarning()
  val toolResponse = wrappedBlock()
  return if (syncStateWarning != null) {
    // The warning goes on its own line ahead of status and error, only where they are non-null;
    // executionStatus passes through unchanged.
    Response(
      status = toolResponse.status?.let { syncStateWarning + "\n" + it },
      error = toolResponse.error?.let {syncStateWarning + "\n" + it},
      executionStatus = toolResponse.executionStatus
    )
  } else toolResponse
}
