/*
 * Holds two application-level next-edit prediction settings. Each setter stores the value and then
 * publishes the whole settings object on the message bus topic, so a listener reads the new values
 * from its argument.
 */
package com.google.tools.aiplugin.editor.predictionservices.configuration

import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator.AggregationPolicy
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.application
import com.intellij.util.messages.Topic

/**
 * The user's next-edit prediction settings; each change is published on [TOPIC]. The defaults come from the system
 * properties `studiobot.prediction.enabled` and `studiobot.prediction.aggregation`.
 */
@Service
class NextEditPredictionSettings {
  /**
   * A missing property means enabled; any value other than "true", in any letter case, means
   * disabled.
   */
  var isEnabled: Boolean = System.getProperty("studiobot.prediction.enabled")?.toBoolean() ?: true
    set(value) {
      field = value
      // Published after the field is written, so a listener sees the new value. It is published
      // even when the value did not change.
      application.messageBus.syncPublisher(TOPIC).settingsChanged(this)
    }

  /** How the suggestions of one grouped change are split into controls. */
  var aggregationPolicy: AggregationPolicy =
    System.getProperty("studiobot.prediction.aggregation")?.let { AggregationPolicy.valueOf(it) } ?: AggregationPolicy.MAXIMAL_AGGREGATION
    set(value) {
      field = value
      application.messageBus.syncPublisher(TOPIC).settingsChanged(this)
    }

  fun interface Listener {
    fun settingsChanged(settings: NextEditPredictionSettings)
  }

  companion object {
    val TOPIC = Topic("Next edit prediction settings", Listener::class.java)

    fun getInstance() = service<NextEditPredictionSettings>()
  }
}
