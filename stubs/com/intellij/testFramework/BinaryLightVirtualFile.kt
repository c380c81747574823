// Stand-in for the IDE's in-memory file of binary content, e.g. an image opened in an editor.
package com.intellij.testFramework

import com.intellij.openapi.vfs.VirtualFile

class BinaryLightVirtualFile(name: String, val content: ByteArray) : VirtualFile("/light/$name") {
  override val isDirectory get() = false

  override fun exists() = true
}
