/*
 * Applies a change, described in words, to an app already running on a connected device. It finds
 * the source file and offers the change to each connected device in turn, then answers with the
 * first app that took it, or with an error.
 */
package com.android.studio.ml.deploy

import com.android.adblib.serialNumber
import com.android.studio.ml.device.currentRunningDevices
import com.android.tools.idea.editors.liveedit.LiveEditService
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File

/** Has Live Edit apply the prompt's change to the running app built from the file's module. */
class LiveEditToolHandler(private val context: ToolContext, private val args: LiveEditArgs) : ToolHandler {
  override suspend fun handle(): Response {
    // A relative path is resolved against the project's base path; when that is null, java.io.File
    // treats the path as relative to the working directory.
    val path = File(args.filePath).let { if (it.isAbsolute) it else File(context.project.basePath, args.filePath) }
    val file = LocalFileSystem.getInstance().findFileByIoFile(path) ?: return Response(error = "File ${args.filePath} not found.")
    val liveEdit = LiveEditService.getInstance(context.project)
    for (device in currentRunningDevices(context.project).mapNotNull { it.state.connectedDevice }) {
      // A null result moves on to the next device. The first non-null app id ends the search, so
      // later devices are left unchanged.
      val appId = liveEdit.editRunningApp(device, file, args.prompt) ?: continue
      return Response(status = "Live Edit applied \"${args.prompt}\" to $appId on ${device.serialNumber}.")
    }
    // Also reached when no device is connected at all.
    return Response(error = "No running app built from ${args.filePath}. Deploy the app first.")
  }
}
