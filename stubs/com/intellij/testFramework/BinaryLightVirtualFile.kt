// Stand-in for the IDE's in-memory file of binary content, e.g. an image opened in an editor; the stand-in file
// system being the real one, the content is kept in a temporary file.
package com.intellij.testFramework

import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.nio.file.Files

/**
 * Construction writes to disk and can throw, which the IDE's in-memory file cannot.
 */
class BinaryLightVirtualFile(name: String, val content: ByteArray) : VirtualFile(
  File(Files.createTempDirectory("light").toFile(), name).apply { writeBytes(content); deleteOnExit(); parentFile.deleteOnExit() }
    .path.replace('\\', '/'))
