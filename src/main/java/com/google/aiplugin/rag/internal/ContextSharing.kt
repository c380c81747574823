/*
 * Decides whether a file's content may be shared by finding the open project whose base folder
 * contains it, then asking that project's exclusion service and sharing setting.
 */
package com.google.aiplugin.rag.internal

import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile

/** Whether [file] must not leave the IDE: it is aiexcluded, or context sharing is off for its project. */
fun isContextSharingDenied(file: VirtualFile): Boolean {
  // A file under no open project's base folder counts as denied, and so does the base folder
  // itself, since the ancestry test is strict.
  val project = ProjectManager.getInstance().openProjects.firstOrNull { p ->
    p.basePath?.let { FileUtil.isAncestor(it, file.path, true) } == true
  } ?: return true
  return AiExcludeService.getInstance(project).isFileExcluded(file) ||
    !ContextSharingSettingsProvider.isContextSharingAllowed(project)
}
