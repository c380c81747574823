// Stand-in for the IDE's FileContent: a file's bytes and type as the indexes are fed them.
package com.intellij.util.indexing

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

class FileContent(val file: VirtualFile, val project: Project?) {
  /**
   * Bytes are read straight from the disk path, and contentAsText always decodes them as UTF-8,
   * where the IDE reads through the VFS and uses the file's own charset.
   */
  val content: ByteArray = File(file.path).readBytes()
  val fileType: FileType = FileTypeManager.getInstance().getFileTypeByFile(file)
  val fileName: String
    get() = file.name

  /** The text of the file; binary files have none. */
  val contentAsText: CharSequence
    get() = if (fileType.isBinary) throw IllegalArgumentException("${file.path} is binary") else String(content, Charsets.UTF_8)
}
