// Stand-in for the IDE's inlay hint presentations: text, containers with padding, rounded corners and background,
// sequences, and the renderer that paints a presentation in the editor.
package com.intellij.codeInsight.hints

import com.intellij.codeInsight.hints.presentation.InlayPresentation
import java.awt.Color

/**
 * Declares only smallText and container of the IDE's factory methods.
 */
interface InlayPresentationFactory {
  data class Padding(val left: Int, val right: Int, val top: Int, val bottom: Int)

  data class RoundedCorners(val arcWidth: Int, val arcHeight: Int)

  fun smallText(text: String): InlayPresentation

  fun container(
    presentation: InlayPresentation,
    padding: Padding?,
    roundedCorners: RoundedCorners?,
    background: Color?,
    backgroundAlpha: Float,
  ): InlayPresentation
}
