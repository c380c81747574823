/*
 * Sealed set of commands: record a document change, replace the config, request a prediction, or
 * flush.
 */
package com.google.tools.aiplugin.editor.prediction

internal sealed class PredictionCommand {
  data class UpdateHistory(val change: DocumentChange) : PredictionCommand()

  data class UpdateConfig(val config: Config) : PredictionCommand()

  object Predict : PredictionCommand()

  object Flush : PredictionCommand()
}
