// Stand-in for the Android IDE's UI hierarchy dump: runs `uiautomator dump` in the device's shell.
package com.android.tools.idea.ui.uidump

import com.android.tools.idea.deviceprovisioner.DeviceProvisionerService
import com.intellij.openapi.project.Project

class ShellCommandUiDumpProvider {
  suspend fun uiDump(project: Project, serialNumber: String): String {
    val device = DeviceProvisionerService.getInstance(project).findDevice(serialNumber) ?: error("device '$serialNumber' not found")
    return device.shellAsBytes("uiautomator dump /dev/tty").decodeToString()
  }
}
