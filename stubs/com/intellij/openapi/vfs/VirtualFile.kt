// Stand-in for the IDE's virtual file system, over the real file system.
package com.intellij.openapi.vfs

import java.io.File
import java.nio.file.Path

/** A file or folder at [path] (with `/` separators). */
open class VirtualFile(val path: String) {
  val name: String
    get() = File(path).name
  val extension: String?
    get() = File(path).extension.ifEmpty { null }
  open val isDirectory: Boolean
    get() = File(path).isDirectory
  val parent: VirtualFile?
    get() = File(path).parent?.let { VirtualFile(it.replace('\\', '/')) }
  val children: Array<VirtualFile>
    get() = File(path).listFiles()?.sortedBy { it.name }?.map { VirtualFile(it.path.replace('\\', '/')) }?.toTypedArray() ?: emptyArray()
  val url: String
    get() = "file://$path"

  open fun exists() = File(path).exists()

  val isValid: Boolean
    get() = exists()

  fun findChild(name: String): VirtualFile? = VirtualFile("$path/$name").takeIf { it.exists() }

  fun toNioPath(): Path = Path.of(path)

  fun createChildDirectory(requestor: Any?, name: String): VirtualFile =
    VirtualFile("$path/$name").also { if (!File(it.path).mkdir()) throw java.io.IOException("cannot create ${it.path}") }

  fun findOrCreateChildData(requestor: Any?, name: String): VirtualFile =
    VirtualFile("$path/$name").also { File(it.path).createNewFile() }

  override fun equals(other: Any?) = other is VirtualFile && other.path == path

  override fun hashCode() = path.hashCode()

  override fun toString() = "file://$path"
}

fun VirtualFile.toNioPathOrNull(): Path? = toNioPath()

abstract class VirtualFileSystem {
  abstract fun findFileByPath(path: String): VirtualFile?
}

/** The local file system: a path that exists gives its file. */
class LocalFileSystem private constructor() : VirtualFileSystem() {
  override fun findFileByPath(path: String): VirtualFile? =
    File(path).takeIf { it.isAbsolute && it.exists() }?.let { VirtualFile(it.toPath().normalize().toString().replace('\\', '/')) }

  fun findFileByIoFile(file: File) = findFileByPath(file.absolutePath)

  fun findFileByNioFile(path: Path) = findFileByPath(path.toAbsolutePath().toString())

  companion object {
    private val instance = LocalFileSystem()

    fun getInstance() = instance
  }
}

object VfsUtil {
  fun findFile(file: Path, refreshIfNeeded: Boolean): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(file)

  fun loadText(file: VirtualFile): String = File(file.path).readText()

  fun saveText(file: VirtualFile, text: String) = File(file.path).writeText(text)

  fun getChildren(dir: VirtualFile, filter: (VirtualFile) -> Boolean): List<VirtualFile> = dir.children.filter(filter)
}
