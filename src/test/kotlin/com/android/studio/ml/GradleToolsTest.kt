/*
 * Checks the Gradle helpers on scratch Android projects. buildModulesMap groups IDE modules by
 * Gradle path, fullTaskPath joins a path and a task, and handleCheckingSyncState puts a sync
 * warning line in front of a tool's status or error. The second test relies on order: editing a
 * build file after import makes a sync needed, and a failed sync then changes the warning.
 */
package com.android.studio.ml

import com.android.studio.ml.gradle.buildsystem.buildModulesMap
import com.android.studio.ml.gradle.buildsystem.fullTaskPath
import com.android.studio.ml.gradle.buildsystem.handleCheckingSyncState
import com.android.studio.ml.gradle.buildsystem.successResponse
import com.android.tools.idea.gradle.project.sync.GradleSyncState
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class GradleToolsTest {
  @Test
  fun `modules map groups source sets under their gradle project`() {
    // Adds a :lib build file with no sources and a main source file at the root, next to the app.
    val project = androidProject(true, "settings.gradle.kts" to "include(\":app\", \":lib\")\n", "lib/build.gradle.kts" to "",
                                 "src/main/kotlin/Root.kt" to "")
    val modules = project.host().project.buildModulesMap()
    // :lib has no source-set folder, so it is left out; the root's source sets lose the project-name prefix.
    assertEquals(setOf(":", ":app"), modules.keys)
    assertEquals(listOf("main", "test"), modules.getValue(":app").sourceSetModules.map { it.sourceSetName })
    assertEquals(listOf("main"), modules.getValue(":").sourceSetModules.map { it.sourceSetName })
    assertEquals(File(project.dir, "app").path, modules.getValue(":app").rootModule.linkedProjectPath)
    // The root path ':' is not doubled, so the task becomes :assembleDebug, while :app gets a
    // separating colon.
    assertEquals(":assembleDebug", fullTaskPath(":", "assembleDebug"))
    assertEquals(":app:assembleDebug", fullTaskPath(modules.getValue(":app").rootModule.gradlePath, "assembleDebug"))
  }

  @Test
  fun `sync warnings come before the tool's answer`() {
    val project = androidProject()
    val ideProject = project.host().project
    assertEquals("ok", ideProject.handleCheckingSyncState { successResponse("ok") }.status)
    File(project.dir, "app/build.gradle.kts").appendText("dependencies {}\n")
    assertEquals("Gradle Sync is needed, provided information might be incomplete or out of date.\nok",
                 ideProject.handleCheckingSyncState { successResponse("ok") }.status)
    File(project.dir, "settings.gradle.kts").writeText("include(\":app\", \":gone\")\n")
    // The settings now include a project that has no folder, and this sync is expected to fail.
    GradleSyncState.getInstance(ideProject).sync()
    val failed = ideProject.handleCheckingSyncState { com.google.aiplugin.agents.Response(error = "no") }
    assertEquals("Last Gradle Sync failed, provided information might be incomplete or out of date.\nno", failed.error)
    // On failure the warning is joined to the error text, and the status stays null.
    assertEquals(null, failed.status)
  }
}
