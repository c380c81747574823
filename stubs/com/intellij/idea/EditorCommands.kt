// Stand-in for the IDE's editor window: the start's `open FILE` (the file in a Swing editor with the status bar, in a
// window when a display exists), `predict` (a prediction now) and `prediction on|off` (the user's setting).
package com.intellij.idea

import com.google.tools.aiplugin.editor.predictionservices.PredictionService
import com.google.tools.aiplugin.editor.predictionservices.configuration.NextEditPredictionSettings
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.awt.BorderLayout
import java.awt.GraphicsEnvironment
import java.io.File
import javax.swing.JFrame
import javax.swing.SwingUtilities

/** Runs an editor [command] of the start; false if [command] is none of them. */
fun Host.editorCommand(command: String, rest: String): Boolean {
  when (command) {
    "open" -> {
      System.setProperty("studiobot.prediction.url", System.getProperty("studiobot.prediction.url") ?: ModelServer.start())
      val file = LocalFileSystem.getInstance().findFileByIoFile(File(project.basePath, rest).takeIf { it.exists() } ?: File(rest))
                 ?: return true.also { out("no file $rest") }
      val predictions = project.service<PredictionService>()
      CoroutineScope(Dispatchers.Default).launch { predictions.predictor.events.collect { out("prediction: ${it.title}") } }
      SwingUtilities.invokeAndWait {
        val editor = FileEditorManager.getInstance(project).openTextEditor(file) as EditorImpl
        val statusBar = project.service<StatusBarWidgetsManager>().statusBar
        if (!GraphicsEnvironment.isHeadless()) JFrame(file.name).apply {
          add(editor.scrollPane, BorderLayout.CENTER)
          add(statusBar, BorderLayout.SOUTH)
          setSize(900, 600)
          isVisible = true
          editor.textArea.requestFocusInWindow()
        }
      }
      out("opened ${file.path}")
    }
    "predict" -> project.service<PredictionService>().predictNow()
    "prediction" -> NextEditPredictionSettings.getInstance().isEnabled = rest == "on"
    else -> return false
  }
  return true
}
