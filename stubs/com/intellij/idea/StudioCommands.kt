// Stand-in for the IDE's device manager, Gradle sync action and the chat's PRD card: the start's commands for
// stand-in emulators and sync, and the accept answer to a PRD approval.
package com.intellij.idea

import com.android.studio.ml.bot.agents.tools.prd.approval.PrdApprover
import com.android.tools.idea.deviceprovisioner.DeviceProvisionerService
import com.android.tools.idea.gradle.project.sync.GradleSyncState
import com.intellij.openapi.module.ModuleManager

/** Points the image model's setting at the local stand-in server. */
fun startStudioStandIns() {
  System.setProperty("studiobot.image.url", ModelServer.start())
}

/** Runs `emulator start|stop SERIAL`, `devices` and `sync`; false for other commands. */
fun Host.studioCommand(command: String, rest: String): Boolean {
  val provisioner = DeviceProvisionerService.getInstance(project).deviceProvisioner
  when (command) {
    "emulator" -> when (rest.substringBefore(' ')) {
      "start" -> out("started ${provisioner.startEmulator().emulator.serialNumber}")
      "stop" -> out(if (provisioner.stop(rest.substringAfter(' '))) "stopped" else "no device ${rest.substringAfter(' ')}")
      else -> out("usage: emulator start | emulator stop SERIAL")
    }
    "devices" -> provisioner.devices.value.forEach { handle ->
      val emulator = handle.emulator
      out("${emulator.serialNumber}: apps ${emulator.apps.keys}, foreground ${emulator.foregroundApp?.applicationId}")
    }
    "sync" -> GradleSyncState.getInstance(project).run {
      sync()
      out("modules: ${ModuleManager.getInstance(project).modules.joinToString()}${if (lastSyncFailed()) " (sync failed)" else ""}")
    }
    else -> return false
  }
  return true
}

/** Shows the PRD and approves it when `accept` is typed; false when the input ends first. */
fun Host.awaitAccept(approver: PrdApprover): Boolean {
  out("PRD: ${approver.prd.title}")
  out("  features: ${approver.prd.features.joinToString("; ")}")
  out("  tech stack: ${approver.prd.techStack.joinToString("; ")}")
  out("type accept to approve")
  while (true) {
    val line = input.readLine() ?: return false
    if (line.trim() == "accept") return true.also { approver.onAcceptButtonClick() }
  }
}
