/*
 * Provides helpers for the device tools: one lists the project's connected devices, and one runs
 * an action only when exactly one device is connected.
 */
package com.android.studio.ml.device

import com.android.sdklib.deviceprovisioner.DeviceHandle
import com.android.tools.idea.deviceprovisioner.DeviceProvisionerService
import com.google.aiplugin.agents.Response
import com.intellij.openapi.project.Project

/** The devices of the project's device provisioner that are connected now. */
fun currentRunningDevices(project: Project): List<DeviceHandle> =
  DeviceProvisionerService.getInstance(project).deviceProvisioner.devices.value.filter { it.state.connectedDevice != null }

/** Runs [block] on the one device in [devices], or answers an error when there is none or more than one. */
suspend fun withExactlyOneDevice(devices: List<DeviceHandle>, block: suspend (DeviceHandle) -> Response): Response =
  when (devices.size) {
    // The list is a snapshot taken by the caller. An empty list gives this error and the block
    // never runs.
    0 -> Response(error = "No running device found. Start a device and try again.")
    // With exactly one device, the block's response is returned as is. With three, the block never
    // runs and the error reports (3).
    1 -> block(devices.single())
    else -> Response(error = "More than one running device found (${devices.size}). Keep only one device running and try again.")
  }
