// Stand-ins for the Android IDE's process handlers of an app launched for running (on all connected devices) and
// for debugging (on one device, with the debugger attaching once it started).
package com.android.tools.idea.execution.common.processhandler

import com.android.ddmlib.IDevice
import com.intellij.debugger.DebuggerManager
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.project.Project

class AndroidProcessHandler(
  val targetApplicationId: String,
  private val devices: List<IDevice>,
  private val launch: () -> Boolean,
) : ProcessHandler() {
  fun allMonitoringDevices(): List<IDevice> = devices

  override fun start() = launch()
}

class AndroidRemoteDebugProcessHandler(
  private val project: Project,
  val applicationPackageNames: List<String>,
  val connectedDevice: IDevice,
  private val launch: () -> Boolean,
) : ProcessHandler() {
  override fun start() = launch().also {
    DebuggerManager.getInstance(project).getDebugProcess(this).attach(it, connectedDevice.serialNumber)
  }
}
