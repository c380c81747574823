/*
 * Supplies a project status-bar widget that shows the state of next edit prediction as an icon and
 * tooltip. The factory offers the widget only when both the studio flag and the settings toggle
 * are on. Each availability check first makes sure a per-project service exists that subscribes
 * FactoryRefreshListener to settings changes on the application message bus. Each widget collects
 * the project's prediction events in its creation scope, maps each event to an icon and tooltip,
 * and asks its status bar to redraw it.
 */
package com.google.tools.aiplugin.editor.predictionservices

import com.android.studio.ml.bot.StudioBotFlags
import com.google.tools.aiplugin.editor.prediction.PredictionEvent
import com.google.tools.aiplugin.editor.predictionservices.configuration.NextEditPredictionSettings
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.util.getApplication
import javax.swing.Icon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PredictionWidgetFactory : StatusBarWidgetFactory {

    override fun getId() = "PredictionWidgetFactory"

    override fun getDisplayName() = "Prediction Status"

    override fun createWidget(project: Project, scope: CoroutineScope): StatusBarWidget {
        return PredictionStatusBarWidget(project, scope)
    }

    override fun isAvailable(project: Project): Boolean {
        // Runs before the checks, so the settings subscription exists even when this returns
        // false.
        FactoryRefreshService.ensureInitialized(project)

        val featureFlagEnabled = StudioBotFlags.getInstance().isNextPredictionEnabled

        // Because of &&, the settings toggle is read only when the flag is on.
        return featureFlagEnabled && NextEditPredictionSettings.getInstance().isEnabled
    }

    /**
     * Subscribes to [NextEditPredictionSettings.TOPIC] for the project.
     * Call [FactoryRefreshService.ensureInitialized] to make sure the service has been created.
     */
    @Service(Service.Level.PROJECT)
    private class FactoryRefreshService(project: Project): Disposable.Default {

        init {
            // The connection's parent is this service, so disposing the service ends the
            // subscription.
            getApplication().messageBus
                .connect(this)
                .subscribe(NextEditPredictionSettings.TOPIC, FactoryRefreshListener(project))
        }

        companion object {
            fun ensureInitialized(project: Project) {
                // The first request creates the service and runs its subscribing init; later calls
                // get the same instance.
                project.service<FactoryRefreshService>()
            }
        }
    }

    private class PredictionStatusBarWidget(
        val project: Project,
        val scope: CoroutineScope,
        override var icon: Icon = AllIcons.General.GreenCheckmark,
        override var tooltipText: String = "Next Edit Prediction Status",
    ): StatusBarWidget, StatusBarWidget.IconPresentation, StatusBarWidget.Multiframe {

        /**
         * Stays null until install, so earlier events change icon and tooltip without a redraw.
         */
        var statusBar: StatusBar? = null

        init {
            // Collection lasts until the scope is cancelled, and every copy starts its own
            // collector.
            scope.launch {
                val predictionService: PredictionService = project.service()
                predictionService.predictor.events.collect { predictionEvent ->
                    icon = predictionEvent.toIcon()
                    tooltipText = "Next Edit Prediction Status: ${predictionEvent.title}"
                    statusBar?.updateWidget(ID())
                }
            }
        }

        /**
         * The copy keeps the current icon and tooltip but has no status bar until its own install.
         */
        override fun copy() = PredictionStatusBarWidget(project, scope, icon, tooltipText)

        override fun ID() = "PredictionStatusBarWidget"

        override fun getPresentation() = this

        override fun install(statusBar: StatusBar) {
            this.statusBar = statusBar
        }

        private fun PredictionEvent.toIcon(): Icon {
            // Success brings back the initial green checkmark, and the four in-progress events
            // share one icon.
            return when (this) {
                is PredictionEvent.Forced,
                is PredictionEvent.LlmRequest,
                is PredictionEvent.LlmResponse,
                is PredictionEvent.Initiated -> AllIcons.Actions.ListChanges

                is PredictionEvent.Flushed -> AllIcons.Debugger.Db_muted_disabled_breakpoint

                is PredictionEvent.Outdated -> AllIcons.General.BalloonWarning

                is PredictionEvent.Success -> AllIcons.General.GreenCheckmark

                is PredictionEvent.Fail -> AllIcons.General.BalloonError
            }
        }
    }
}
