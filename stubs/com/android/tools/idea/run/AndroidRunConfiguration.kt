// Stand-in for the Android IDE's app run configuration with its Run and Debug executors: the Gradle build (the
// module's build file must name an application id), then installing the app on the connected devices (its screen
// shows the Text("...") literals of the module's main sources) and starting its launcher activity from the manifest.
package com.android.tools.idea.run

import com.android.ddmlib.InstalledApp
import com.android.tools.idea.deviceprovisioner.DeviceProvisionerService
import com.android.tools.idea.execution.common.processhandler.AndroidProcessHandler
import com.android.tools.idea.execution.common.processhandler.AndroidRemoteDebugProcessHandler
import com.intellij.execution.ExecutionException
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.module.Module
import java.io.File

class AndroidRunConfiguration(private val module: Module) {
  /** Builds and launches the app, for debugging when [debug]; throws when the build or the launch cannot begin. */
  fun execute(debug: Boolean): ProcessHandler {
    val dir = File(module.linkedProjectPath ?: throw ExecutionException("Module ${module.name} is not a Gradle module"))
    // No Gradle build runs here. The build fails only when the build file or an application id is
    // missing, while the IDE runs the Gradle tasks and fails on compile errors too.
    val buildFile = listOf("build.gradle.kts", "build.gradle").map { File(dir, it) }.firstOrNull(File::isFile)
                    ?: throw ExecutionException("Build failed: ${module.name} has no build file")
    val applicationId = Regex("""(?:applicationId|namespace)\s*=?\s*["']([^"']+)["']""").find(buildFile.readText())?.groupValues?.get(1)
                        ?: throw ExecutionException("Build failed: ${module.name} declares no application id")
    val devices = DeviceProvisionerService.getInstance(module.project).deviceProvisioner.devices.value.mapNotNull { it.state.connectedDevice?.device }
    if (devices.isEmpty()) throw ExecutionException("No connected devices")
    val hasLauncher = File(dir, "src/main/AndroidManifest.xml").let { it.isFile && "android.intent.action.MAIN" in it.readText() }
    val targets = if (debug) devices.take(1) else devices
    val launch = {
      targets.forEach { it.install(InstalledApp(applicationId, appTexts(dir), sourceDir = dir.path)) }
      hasLauncher && targets.all { it.start(applicationId) }
    }
    return if (debug) AndroidRemoteDebugProcessHandler(module.project, listOf(applicationId), targets[0], launch)
    else AndroidProcessHandler(applicationId, targets, launch)
  }
}

/** The texts an app built from [moduleDir] shows: the `Text("...")` literals of its main Kotlin sources. */
fun appTexts(moduleDir: File): List<String> =
  File(moduleDir, "src/main").walk().filter { it.extension == "kt" }.sortedBy { it.path }.flatMap { file ->
    Regex("""\bText\(\s*(?:text\s*=\s*)?"([^"]*)"""").findAll(file.readText()).map { it.groupValues[1] }
  }.toList()
