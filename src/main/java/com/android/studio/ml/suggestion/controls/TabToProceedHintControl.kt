/*
 * Shows an editor hint naming the key that proceeds to the next edit suggestion, plus a gutter
 * icon at the suggestion's target offset. On construction the control registers itself under the
 * parent disposable and places an after-line-end inlay at the caret. It also starts a caret
 * listener that rebuilds the inlay when the caret leaves the inlay's line, and adds a gutter
 * highlighter whose icon runs the given action. The inlay, listener and highlighter are all
 * registered under this Disposable, so disposing the parent removes them together. The inlay is
 * skipped whenever it would overlap the rectangle from suggestionBoundsProvider.
 */
package com.android.studio.ml.suggestion.controls

import com.android.studio.ml.suggestion.actions.NextEditPredictionActions
import com.intellij.codeInsight.hints.InlayPresentationFactory
import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.codeInsight.hints.presentation.PresentationFactory
import com.intellij.codeInsight.hints.presentation.PresentationRenderer
import com.intellij.codeInsight.hints.presentation.ScaleAwarePresentationFactory
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.colors.EditorColorsUtil
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.util.Disposer
import com.intellij.ui.JBColor
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.IconUtilCompat
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Rectangle
import javax.swing.Icon
import org.jetbrains.annotations.VisibleForTesting

class TabToProceedHintControl(
    private val editor: Editor,
    private val moveToOffsetSupplier: () -> Int,
    gutterIconClickAction: AnAction,
    parentDisposable: Disposable,
    private val suggestionBoundsProvider: () -> Rectangle?
) : Disposable.Default {
  /**
   * Holds the single live inlay, or null when placement was skipped for overlap or after removal;
   * removeInlay always runs before addInlay, so at most one exists.
   */
  private var currentInlay: Inlay<*>? = null

  init {
    // Registering first ties everything created below, which is all registered under this, to the
    // parent's lifetime.
    Disposer.register(parentDisposable, this)

    addInlay()
    editor.caretModel.addCaretListener(
        object : CaretListener {
          override fun caretPositionChanged(event: CaretEvent) {
            val caretLine = currentCaretLine()
            val inlayLine = currentInlayLine()

            if (inlayLine == null || caretLine != inlayLine) {
              removeInlay()
              addInlay()
            }
          }
        },
        this,
    )

    addGutterIcon(moveToOffsetSupplier, gutterIconClickAction)
  }

  /**
   * Clearing the field after disposal keeps currentInlayLine returning null, so the next caret
   * move retries placement.
   */
  private fun removeInlay() {
    currentInlay?.let {
      Disposer.dispose(it)
      currentInlay = null
    }
  }

  private fun addInlay() {
    val presentation = createInlayPresentationForTabToMove(editor)
    val offset = editor.caretModel.getOffset()
    // Check overlap
    suggestionBoundsProvider.invoke()?.let { suggestionBounds ->
      val lineNumber = editor.document.getLineNumber(offset)
      // Estimates where an after-line-end inlay would draw: at the end of the caret's line, sized
      // like the presentation. On intersection, the return leaves currentInlay as it was, which is
      // null when called after removeInlay.
      val inlayPlacementXY = editor.offsetToXY(editor.document.getLineEndOffset(lineNumber))
      val hintBounds =
          Rectangle(
              inlayPlacementXY.x,
              inlayPlacementXY.y,
              presentation.width,
              presentation.height,
          )
      if (hintBounds.intersects(suggestionBounds)) {
        // Do nothing if there is an overlap.
        return
      }
    }

    // requireNotNull throws if the inlay model declines to add the element.
    val inlay =
        requireNotNull(
            editor.inlayModel.addAfterLineEndElement(
                offset,
                InlayProperties(),
                PresentationRenderer(presentation),
            )
        )
    // Disposing the control disposes the inlay even if removeInlay never runs.
    Disposer.register(this, inlay)
    currentInlay = inlay
  }

  private fun currentCaretLine() = editor.document.getLineNumber(editor.caretModel.getOffset())

  private fun currentInlayLine() =
      currentInlay?.let { editor.document.getLineNumber(it.offset) }

  private fun createInlayPresentationForTabToMove(editor: Editor): InlayPresentation {
    val tabTextBackgroundColor =
        EditorColorsUtil.getGlobalOrDefaultColor(Lookup.LOOKUP_COLOR) // the lookup background color
    val tabTextBorderColor = DefaultLanguageHighlighterColors.INLAY_DEFAULT.defaultAttributes.foregroundColor

    val smallTextFactory =
        ScaleAwarePresentationFactory(editor, PresentationFactory(editor))
    // Two boxes in sequence. The first holds the proceed action's primary shortcut on the lookup
    // background, with a border in the default inlay foreground color. The second holds the move
    // text with no fill.
    val inner: InlayPresentation =
        smallTextFactory.seq(
            withBorder(
                withRoundedCornerBox(
                    smallTextFactory.smallText(
                        KeymapUtil.getPrimaryShortcut(NextEditPredictionActions.PROCEED_ACTION_ID).asString()
                    ),
                    smallTextFactory,
                    tabTextBackgroundColor,
                ),
                smallTextFactory,
                tabTextBorderColor,
            ),
            withBorder(
                withRoundedCornerBox(
                    smallTextFactory.smallText(getInlayHintText(editor)),
                    smallTextFactory,
                ),
                smallTextFactory,
            ),
        )
    return verticallyCentered(inner, smallTextFactory)
  }

  @VisibleForTesting
  fun getInlayHintText(editor: Editor): String {
    val targetLine: Int = editor.document.getLineNumber(moveToOffsetSupplier.invoke()) + 1
    val caretLine: Int = editor.document.getLineNumber(editor.caretModel.offset) + 1
    return if (targetLine != caretLine) "to move to line $targetLine" else "to move"
  }

  /**
   * Unlike the inlay, the icon is placed once, at the offset supplied at construction. The
   * zero-length highlighter at layer 1000 has no text attributes and only carries the gutter
   * renderer.
   */
  private fun addGutterIcon(moveToOffsetSupplier: () -> Int, gutterIconClickAction: AnAction) {
    val offset = moveToOffsetSupplier()
    val rangeHighlighter =
        editor.markupModel.addRangeHighlighter(
            offset,
            offset,
            1000,
            null,
            HighlighterTargetArea.EXACT_RANGE,
        )
    rangeHighlighter.gutterIconRenderer = TabToProceedGutterIconRenderer(gutterIconClickAction)
    Disposer.register(this) { editor.markupModel.removeHighlighter(rangeHighlighter) }
  }

  companion object {
    /**
     * Adds 1 pixel of padding on every side, with an optional fill.
     */
    private fun withBorder(
        presentation: InlayPresentation,
        factory: InlayPresentationFactory,
        background: Color? = null,
    ): InlayPresentation {
      return withContainer(
          presentation,
          factory,
          InlayPresentationFactory.Padding(1, 1, 1, 1),
          background,
      )
    }

    /**
     * Padding(3, 3, 2, 0) is left, right, top and bottom, giving the text more horizontal room
     * than withBorder does.
     */
    private fun withRoundedCornerBox(
        presentation: InlayPresentation,
        factory: InlayPresentationFactory,
        background: Color? = null,
    ): InlayPresentation {
      return withContainer(
          presentation,
          factory,
          InlayPresentationFactory.Padding(3, 3, 2, 0),
          background,
      )
    }

    private fun withContainer(
        presentation: InlayPresentation,
        factory: InlayPresentationFactory,
        padding: InlayPresentationFactory.Padding,
        background: Color?,
    ): InlayPresentation {
      // The last argument is the background alpha. It is 0 with no color, so nothing is painted,
      // and 1 when a color is given; corners have radius 8.
      return factory.container(
          presentation,
          padding,
          InlayPresentationFactory.RoundedCorners(8, 8),
          background,
          (if (background == null) 0f else 1f),
      )
    }

    private fun verticallyCentered(
        presentation: InlayPresentation,
        factory: ScaleAwarePresentationFactory,
    ): InlayPresentation {
      // Centers the hint vertically within the editor line height.
      return factory.lineCentered(presentation)
    }
  }

  class TabToProceedGutterIconRenderer(private val clickAction: AnAction) : GutterIconRenderer() {

    /**
     * Equality and hash both go by identity, so each renderer equals only itself.
     */
    override fun equals(other: Any?) = other === this

    override fun hashCode() = System.identityHashCode(this)

    override fun getClickAction(): AnAction = clickAction

    override fun getIcon(): Icon = MyIcon

    override fun getAlignment() = GutterIconRenderer.Alignment.RIGHT

    private object MyIcon : Icon {
      private val BACKGROUND_COLOR: JBColor = JBColor(0x4682FA, 0x548AF7)

      /**
       * The arrow is tinted white so it stands out on the blue fill.
       */
      private val icon: Icon =
          IconUtilCompat.colorize(AllIcons.General.ArrowRight, Color.WHITE, false, false)

      private const val ICON_PADDING: Int = 4

      override fun paintIcon(c: Component, g: Graphics, x: Int, y: Int) {
        g.color = BACKGROUND_COLOR
        // The fill spans the padded width, and the arrow is shifted by the scaled padding so an
        // equal margin shows on each side. A 16-pixel arrow at scale 1 gives a 24-pixel-wide icon.
        g.fillRect(x, y, getIconWidth(), getIconHeight())
        icon.paintIcon(c, g, x + JBUIScale.scale(ICON_PADDING), y)
      }

      override fun getIconWidth(): Int {
        return icon.iconWidth + JBUIScale.scale(2 * ICON_PADDING)
      }

      override fun getIconHeight(): Int {
        return icon.iconHeight
      }
    }
  }
}
