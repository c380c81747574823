package com.google.tools.aiplugin.editor.predictionservices.controls

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.EditorSuggestionControl

/** A [control] and the [chunks] it suggests; accepting the control applies them. */
data class ControlWithChunks(val control: EditorSuggestionControl, val chunks: List<AnchoredDiffChunk>)
