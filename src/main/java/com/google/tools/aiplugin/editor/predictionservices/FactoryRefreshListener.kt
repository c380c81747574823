/*
 * Keeps the status bar in step with the prediction settings: each change asks the project's widget
 * manager to re-evaluate the widget factory.
 */
package com.google.tools.aiplugin.editor.predictionservices

import com.google.tools.aiplugin.editor.predictionservices.configuration.NextEditPredictionSettings
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager

/** Shows or hides the prediction widget of [project] when the settings change. */
internal class FactoryRefreshListener(private val project: Project) : NextEditPredictionSettings.Listener {
  override fun settingsChanged(settings: NextEditPredictionSettings) {
    project.service<StatusBarWidgetsManager>().updateWidget(PredictionWidgetFactory::class.java)
  }
}
