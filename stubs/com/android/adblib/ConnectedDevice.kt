// Stand-in for adblib's connected device: the device behind a live adb connection, and its shell.
package com.android.adblib

import com.android.ddmlib.Emulator

class ConnectedDevice(val device: Emulator) {
  suspend fun shellAsBytes(command: String): ByteArray = device.shell(command)
}

val ConnectedDevice.serialNumber: String
  get() = device.serialNumber
