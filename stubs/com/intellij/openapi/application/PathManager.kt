// Stand-in for the IDE's PathManager: the system folder is the setting `idea.system.path`, by default a folder under
// the user's temp dir.
package com.intellij.openapi.application

import java.nio.file.Path

object PathManager {
  fun getSystemDir(): Path =
    Path.of(System.getProperty("idea.system.path") ?: "${System.getProperty("java.io.tmpdir")}/aiplugin-system")
}
