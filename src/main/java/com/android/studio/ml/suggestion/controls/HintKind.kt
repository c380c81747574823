package com.android.studio.ml.suggestion.controls

/** How the accept hint of a control is shown. */
sealed interface HintKind

/** The hint is shown at [offset] in the document. */
data class ShowHintAtOffset(val offset: Int) : HintKind

/** The control shows the hint itself. */
object RenderedByControl : HintKind
