// Stand-in for the IDE's in-memory binary file: its bytes are kept in a file of that name in a folder of its own
// under the temp dir, so that the file system stand-in reads them.
package com.intellij.testFramework

import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.nio.file.Files

class BinaryLightVirtualFile(name: String, content: ByteArray) :
  VirtualFile(File(Files.createTempDirectory("light").toFile().apply { deleteOnExit() }, name).apply { writeBytes(content); deleteOnExit() }.path.replace('\\', '/'))
