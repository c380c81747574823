// Stand-in for the IDE's inlay presentations (see InlayPresentationFactory).
package com.intellij.codeInsight.hints.presentation

import com.intellij.codeInsight.hints.InlayPresentationFactory
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.AlphaComposite
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.Rectangle

/**
 * Has only size and paint, whereas the IDE's presentations also handle mouse events and notify
 * listeners of changes.
 */
interface InlayPresentation {
  val width: Int
  val height: Int

  fun paint(g: Graphics2D, attributes: TextAttributes)
}

open class PresentationFactory(private val editor: Editor) : InlayPresentationFactory {
  override fun smallText(text: String): InlayPresentation = object : InlayPresentation {
    private val font = editor.contentComponent.font.let { it.deriveFont(Font.PLAIN, it.size2D - 2) }
    private val metrics = editor.contentComponent.getFontMetrics(font)
    override val width = metrics.stringWidth(text)
    override val height = metrics.height

    override fun paint(g: Graphics2D, attributes: TextAttributes) {
      g.font = font
      g.color = attributes.foregroundColor ?: Color.GRAY
      g.drawString(text, 0, metrics.ascent)
    }

    override fun toString() = text
  }

  override fun container(
    presentation: InlayPresentation,
    padding: InlayPresentationFactory.Padding?,
    roundedCorners: InlayPresentationFactory.RoundedCorners?,
    background: Color?,
    backgroundAlpha: Float,
  ): InlayPresentation = object : InlayPresentation {
    private val pad = padding ?: InlayPresentationFactory.Padding(0, 0, 0, 0)
    override val width = presentation.width + pad.left + pad.right
    override val height = presentation.height + pad.top + pad.bottom

    override fun paint(g: Graphics2D, attributes: TextAttributes) {
      if (background != null) {
        val g2 = g.create() as Graphics2D
        g2.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, backgroundAlpha)
        g2.color = background
        g2.fillRoundRect(0, 0, width, height, roundedCorners?.arcWidth ?: 0, roundedCorners?.arcHeight ?: 0)
        g2.dispose()
      }
      g.translate(pad.left, pad.top)
      presentation.paint(g, attributes)
      g.translate(-pad.left, -pad.top)
    }

    override fun toString() = presentation.toString()
  }

  fun seq(vararg presentations: InlayPresentation): InlayPresentation = object : InlayPresentation {
    override val width = presentations.sumOf { it.width }
    override val height = presentations.maxOf { it.height }

    override fun paint(g: Graphics2D, attributes: TextAttributes) {
      var x = 0
      presentations.forEach {
        g.translate(x, 0)
        it.paint(g, attributes)
        g.translate(-x, 0)
        x += it.width
      }
    }

    override fun toString() = presentations.joinToString(" ")
  }
}

/**
 * Delegates without scaling, whereas the IDE's version scales presentations with the editor's font
 * size.
 */
class ScaleAwarePresentationFactory(private val editor: Editor, private val factory: PresentationFactory) :
  InlayPresentationFactory by factory {
  fun seq(vararg presentations: InlayPresentation) = factory.seq(*presentations)

  /** Centred vertically in the editor's line. */
  fun lineCentered(presentation: InlayPresentation): InlayPresentation = object : InlayPresentation by presentation {
    override val height = editor.lineHeight

    override fun paint(g: Graphics2D, attributes: TextAttributes) {
      val top = (editor.lineHeight - presentation.height) / 2
      g.translate(0, top)
      presentation.paint(g, attributes)
      g.translate(0, -top)
    }

    override fun toString() = presentation.toString()
  }
}

class PresentationRenderer(val presentation: InlayPresentation) : EditorCustomElementRenderer {
  override fun calcWidthInPixels(inlay: Inlay<*>) = presentation.width

  override fun paint(inlay: Inlay<*>, g: Graphics2D, targetRegion: Rectangle) {
    g.translate(targetRegion.x, targetRegion.y)
    // Always paints in dark grey, not with the editor scheme's inlay attributes.
    presentation.paint(g, TextAttributes(Color.DARK_GRAY))
    g.translate(-targetRegion.x, -targetRegion.y)
  }

  override fun toString() = presentation.toString()
}
