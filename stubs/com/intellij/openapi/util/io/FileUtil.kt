// Stand-in for the IDE's FileUtil: path ancestry and display.
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
  fun isAncestor(ancestor: File, file: File, strict: Boolean): Boolean = isAncestor(ancestor.path, file.path, strict)

  /** Whether [ancestor] is [path] (unless [strict]) or a folder above it. */
  fun isAncestor(ancestor: String, path: String, strict: Boolean): Boolean {
    // Paths are compared case-sensitively on every system, where the IDE ignores case on file
    // systems that do.
    val a = toSystemIndependentName(ancestor).trimEnd('/')
    val p = toSystemIndependentName(path)
    if (p == a) return !strict
    return p.startsWith("$a/") || (a.isEmpty() && p.startsWith("/"))
  }

  /** Deletes [path], a file or a folder with its contents, if it exists. */
  fun deleteWithRenamingIfExists(path: java.nio.file.Path) = path.toFile().deleteRecursively()

  fun toSystemIndependentName(path: String) = path.replace('\\', '/')

  /** [path] with the user's home folder shown as `~`. */
  fun getLocationRelativeToUserHome(path: String): String {
    val home = System.getProperty("user.home")
    return if (isAncestor(home, path, true)) "~" + path.substring(home.length) else path
  }
}
