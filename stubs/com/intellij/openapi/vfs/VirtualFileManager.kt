// Stand-in for the IDE's VirtualFileManager and file ids: each path gets an id that stays the same across restarts,
// kept in `vfs-ids.txt` under the system folder.
package com.intellij.openapi.vfs

import com.intellij.openapi.application.PathManager
import java.io.File

interface VirtualFileWithId {
  val id: Int
}

class VirtualFileManager private constructor() {
  private val table = PathManager.getSystemDir().resolve("vfs-ids.txt").toFile()
  private val ids = HashMap<String, Int>()
  private val paths = HashMap<Int, String>()

  init {
    if (table.isFile) table.readLines().forEach { line -> line.split('\t', limit = 2).let { put(it[1], it[0].toInt()) } }
  }

  private fun put(path: String, id: Int) {
    ids[path] = id
    paths[id] = path
  }

  @Synchronized
  fun getId(file: VirtualFile): Int = ids[file.path] ?: (ids.size + 1).also {
    put(file.path, it)
    table.parentFile.mkdirs()
    table.appendText("$it\t${file.path}\n")
  }

  /** The file with [id], if it still exists. */
  @Synchronized
  fun findFileById(id: Int): VirtualFile? = paths[id]?.let { LocalFileSystem.getInstance().findFileByIoFile(File(it)) }

  companion object {
    private val manager by lazy { VirtualFileManager() }

    fun getInstance() = manager
  }
}
