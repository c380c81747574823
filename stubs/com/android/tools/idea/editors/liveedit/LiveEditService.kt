// Stand-in for the Android IDE's Live Edit: pushes the app module's current sources to the app running in the
// foreground of a device, with the change a prompt asks for (a named colour becomes the screen's background).
package com.android.tools.idea.editors.liveedit

import com.android.adblib.ConnectedDevice
import com.android.tools.idea.run.appTexts
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Color
import java.io.File

class LiveEditService private constructor() {
  /** Updates the app running on [device] that [file] belongs to; returns its id, or null when none runs. */
  fun editRunningApp(device: ConnectedDevice, file: VirtualFile, prompt: String): String? {
    // Here the edit reaches the app only by re-reading its Text literals and taking a colour named
    // in the prompt; real Live Edit compiles the changed code and pushes it to the running app.
    val app = device.device.foregroundApp?.takeIf { app -> app.sourceDir != null && file.path.startsWith(app.sourceDir + "/") } ?: return null
    app.texts = appTexts(File(app.sourceDir!!))
    COLOURS.entries.firstOrNull { (name, _) -> Regex("\\b$name\\b", RegexOption.IGNORE_CASE).containsMatchIn(prompt) }?.let { app.background = it.value }
    return app.applicationId
  }

  companion object {
    private val COLOURS = mapOf("red" to Color.RED, "green" to Color.GREEN, "blue" to Color.BLUE, "yellow" to Color.YELLOW,
                                "black" to Color.BLACK, "white" to Color.WHITE, "gray" to Color.GRAY, "orange" to Color.ORANGE,
                                "pink" to Color.PINK, "cyan" to Color.CYAN, "magenta" to Color.MAGENTA)
    private val instance = LiveEditService()

    fun getInstance(project: Project) = instance
  }
}
