// Stand-in for the Android IDE's Gradle sync: reads the projects the settings file includes and their source-set
// folders into modules; the sync failed when an included project's folder is missing, and is needed again when a
// settings or build file changed since.
package com.android.tools.idea.gradle.project.sync

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.util.ThreeState
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class GradleSyncState private constructor(private val project: Project) {
  @Volatile
  var isSyncInProgress = false
    private set
  private var failed = false
  private var syncedFiles = emptyMap<File, String?>()
  var modules: List<Module> = emptyList()
    private set

  /**
   * Syncs at once, on the calling thread, when the instance is first created. In the IDE, a Gradle
   * sync runs in the background, and only when one is requested.
   */
  init {
    sync()
  }

  fun lastSyncFailed() = failed

  val isSyncNeeded: ThreeState
    get() = if (gradleFiles().any { (it.takeIf(File::isFile)?.readText()) != syncedFiles[it] }) ThreeState.YES else ThreeState.NO

  @Synchronized
  fun sync() {
    isSyncInProgress = true
    val base = File(project.basePath!!)
    val settings = settingsFile()?.readLines().orEmpty()
    val included = settings.filter { it.trim().startsWith("include") }
      .flatMap { line -> Regex("[\"']:?([^\"']+)[\"']").findAll(line).map { ":" + it.groupValues[1] }.toList() }
    val name = settings.firstNotNullOfOrNull { Regex("rootProject\\.name\\s*=\\s*[\"']([^\"']+)").find(it)?.groupValues?.get(1) } ?: project.name
    fun moduleOf(dir: File, moduleName: String, id: String) =
      listOf(Module(moduleName, project, id, base.path, dir.path, null)) +
      File(dir, "src").listFiles(File::isDirectory).orEmpty().sortedBy { it.name }.map {
        Module("$moduleName.${it.name}", project, "$id:${it.name}", base.path, dir.path, "sourceSet")
      }
    val dirs = included.associateWith { File(base, it.substring(1).replace(':', '/')) }
    failed = dirs.values.any { !it.isDirectory }
    modules = if (settingsFile() == null) emptyList() else moduleOf(base, name, name) +
      dirs.filterValues { it.isDirectory }.flatMap { (path, dir) -> moduleOf(dir, name + path.replace(':', '.'), path) }
    syncedFiles = gradleFiles().associateWith { it.takeIf(File::isFile)?.readText() }
    isSyncInProgress = false
  }

  private fun settingsFile() = listOf("settings.gradle.kts", "settings.gradle").map { File(project.basePath, it) }.firstOrNull(File::isFile)

  /** The settings file and the build files of the root and of each module folder. */
  private fun gradleFiles(): List<File> =
    (listOf(File(project.basePath!!)) + modules.filter { it.externalModuleType == null }.map { File(it.linkedProjectPath!!) })
      .distinct().flatMap { dir -> listOf("settings.gradle.kts", "settings.gradle", "build.gradle.kts", "build.gradle").map { File(dir, it) } }

  companion object {
    private val instances = ConcurrentHashMap<Project, GradleSyncState>()

    fun getInstance(project: Project): GradleSyncState = instances.getOrPut(project) { GradleSyncState(project) }
  }
}
