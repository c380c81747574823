// Stand-in for the device provisioner: the devices the IDE knows, here stand-in emulators started and stopped by the
// user, each with a state holding its connection while it runs.
package com.android.sdklib.deviceprovisioner

import com.android.adblib.ConnectedDevice
import com.android.ddmlib.Emulator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DeviceState(val connectedDevice: ConnectedDevice?)

class DeviceHandle(val emulator: Emulator) {
  /**
   * The state is set once, with the connection, and never changes, even after stop removes the
   * handle; a real provisioner's handle has no connected device while its device is offline.
   */
  val state = DeviceState(ConnectedDevice(emulator))
}

class DeviceProvisioner {
  private val mutableDevices = MutableStateFlow(emptyList<DeviceHandle>())
  val devices: StateFlow<List<DeviceHandle>> = mutableDevices
  private var nextPort = 5554

  /** Starts a new emulator, `emulator-5554`, `emulator-5556`... */
  @Synchronized
  fun startEmulator(): DeviceHandle =
    DeviceHandle(Emulator("emulator-${nextPort}")).also { nextPort += 2; mutableDevices.value += it }

  @Synchronized
  fun stop(serialNumber: String) = devices.value.any { it.emulator.serialNumber == serialNumber }
    .also { mutableDevices.value = devices.value.filter { it.emulator.serialNumber != serialNumber } }
}
