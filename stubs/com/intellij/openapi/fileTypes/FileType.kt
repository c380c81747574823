// Stand-in for the IDE's file types: a file's type by its extension, binary when its first bytes hold a zero byte.
package com.intellij.openapi.fileTypes

import com.intellij.openapi.vfs.VirtualFile
import java.io.File

class FileType(val name: String, val defaultExtension: String, val isBinary: Boolean)

object FileTypeManager {
  fun getInstance() = this

  fun getFileTypeByFile(file: VirtualFile): FileType {
    val extension = file.extension.orEmpty()
    val head = File(file.path).inputStream().use { it.readNBytes(8000) }
    // The upper-cased extension is used as the name, such as KT, where the IDE's type for .kt
    // files is named Kotlin.
    return FileType(extension.uppercase().ifEmpty { "PLAIN_TEXT" }, extension, head.contains(0))
  }
}
