// Stand-in for the IDE's editor window: an opened editor is shown with the project's status bar, in a window when a
// display exists, and the start's `predict` (a prediction now) and `prediction on|off` (the user's setting).
package com.intellij.idea

import com.google.tools.aiplugin.editor.prediction.Config
import com.google.tools.aiplugin.editor.prediction.PredictionCommand
import com.google.tools.aiplugin.editor.predictionservices.PredictionService
import com.google.tools.aiplugin.editor.predictionservices.configuration.NextEditPredictionSettings
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorImpl
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.awt.BorderLayout
import java.awt.GraphicsEnvironment
import javax.swing.JFrame
import javax.swing.SwingUtilities

/** Shows [editor] with the status bar, and the prediction steps in the output; predictions go to the local server. */
fun Host.showEditor(editor: Editor) {
  if (System.getProperty("studiobot.prediction.url") == null) System.setProperty("studiobot.prediction.url", ModelServer.start())
  val predictions = project.service<PredictionService>()
  predictions.predictor.send(PredictionCommand.UpdateConfig(Config.fromSettings()))
  CoroutineScope(Dispatchers.Default).launch { predictions.predictor.events.collect { out("prediction: ${it.title}") } }
  if (GraphicsEnvironment.isHeadless()) return
  SwingUtilities.invokeAndWait {
    JFrame(editor.virtualFile?.name).apply {
      add((editor as EditorImpl).scrollPane, BorderLayout.CENTER)
      add(project.service<StatusBarWidgetsManager>().statusBar, BorderLayout.SOUTH)
      setSize(900, 600)
      isVisible = true
      editor.textArea.requestFocusInWindow()
    }
  }
}

/** Runs an editor [command] of the start; false if [command] is none of them. */
fun Host.editorCommand(command: String, rest: String): Boolean {
  when (command) {
    "predict" -> project.service<PredictionService>().predictNow()
    "prediction" -> NextEditPredictionSettings.getInstance().isEnabled = rest == "on"
    else -> return false
  }
  return true
}
