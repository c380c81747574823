/*
 * Holds the data passed through prediction: one user edit taken from a document event, and the
 * predictor's settings, read from system properties on each fromSettings call.
 */
package com.google.tools.aiplugin.editor.prediction

import com.intellij.openapi.editor.Document

/** One edit of [document] by the user: at [offset], [oldText] became [newText]. */
data class DocumentChange(val document: Document, val offset: Int, val oldText: String, val newText: String)

/**
 * The predictor's settings: the model server's [baseUrl] (system property `studiobot.prediction.url`, by default the
 * public endpoint) and the typing pause in ms before a prediction runs (`studiobot.prediction.debounce`).
 */
data class Config(val baseUrl: String, val debounceMillis: Long) {
  companion object {
    /**
     * A missing or non-numeric debounce falls back to 500 ms.
     */
    fun fromSettings() = Config(
      System.getProperty("studiobot.prediction.url") ?: "https://nextedit.googleapis.com",
      System.getProperty("studiobot.prediction.debounce")?.toLongOrNull() ?: 500,
    )
  }
}
