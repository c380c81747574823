// Stand-in for the Android IDE's project service holding the device provisioner.
package com.android.tools.idea.deviceprovisioner

import com.android.sdklib.deviceprovisioner.DeviceProvisioner
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

class DeviceProvisionerService private constructor() {
  val deviceProvisioner = DeviceProvisioner()

  /** The connected device with [serialNumber]. */
  fun findDevice(serialNumber: String) = deviceProvisioner.devices.value.firstOrNull { it.emulator.serialNumber == serialNumber }?.state?.connectedDevice

  companion object {
    private val instances = ConcurrentHashMap<Project, DeviceProvisionerService>()

    fun getInstance(project: Project): DeviceProvisionerService = instances.getOrPut(project) { DeviceProvisionerService() }
  }
}
