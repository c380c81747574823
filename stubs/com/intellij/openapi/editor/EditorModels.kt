// Stand-in for the IDE's editor models: caret, scrolling, inlays (after-line-end and component inlays) and folding.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.VisibleAreaEvent
import com.intellij.openapi.editor.event.VisibleAreaListener
import com.intellij.openapi.util.Disposer
import java.awt.Graphics2D
import java.awt.Point
import java.awt.Rectangle
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.event.ChangeListener

class CaretModel internal constructor(private val editor: EditorImpl) {
  private val listeners = HashMap<CaretListener, javax.swing.event.CaretListener>()

  val offset: Int
    @JvmName("offsetValue") get() = editor.textArea.caretPosition

  fun getOffset() = offset

  fun moveToOffset(offset: Int) {
    editor.textArea.caretPosition = offset.coerceIn(0, editor.textArea.document.length)
  }

  fun addCaretListener(listener: CaretListener, parentDisposable: Disposable) {
    val swingListener = javax.swing.event.CaretListener { listener.caretPositionChanged(CaretEvent(editor)) }
    listeners[listener] = swingListener
    editor.textArea.addCaretListener(swingListener)
    Disposer.register(parentDisposable) { removeCaretListener(listener) }
  }

  fun removeCaretListener(listener: CaretListener) {
    listeners.remove(listener)?.let { editor.textArea.removeCaretListener(it) }
  }
}

class ScrollingModel internal constructor(private val editor: EditorImpl) {
  private val viewport
    get() = editor.scrollPane.viewport

  /** The part of the content component shown, in its coordinates. */
  val visibleArea: Rectangle
    get() = viewport.viewRect

  fun addVisibleAreaListener(listener: VisibleAreaListener, parentDisposable: Disposable) {
    val changeListener = ChangeListener { listener.visibleAreaChanged(VisibleAreaEvent(editor, visibleArea)) }
    viewport.addChangeListener(changeListener)
    Disposer.register(parentDisposable) { viewport.removeChangeListener(changeListener) }
  }

  fun scrollTo(position: LogicalPosition, scrollType: ScrollType) {
    val y = editor.logicalPositionToXY(position).y
    val area = visibleArea
    val top = y - (area.height - editor.lineHeight) / 2
    viewport.viewPosition = Point(area.x, top.coerceIn(0, maxOf(0, viewport.viewSize.height - area.height)))
  }
}

class InlayProperties {
  var isShownWhenFolded = false

  fun showWhenFolded(value: Boolean) = apply { isShownWhenFolded = value }
}

enum class ComponentInlayAlignment { INLINE_COMPONENT, FIT_CONTENT_WIDTH }

/** The inline alignment, on the platforms that have it. */
object ComponentInlayAlignmentCompat {
  val INLINE_COMPONENT: ComponentInlayAlignment? = ComponentInlayAlignment.INLINE_COMPONENT
}

interface EditorCustomElementRenderer {
  fun calcWidthInPixels(inlay: Inlay<*>): Int

  fun paint(inlay: Inlay<*>, g: Graphics2D, targetRegion: Rectangle) {}
}

class ComponentInlayRenderer<T : JComponent>(val component: T, val alignment: ComponentInlayAlignment) : EditorCustomElementRenderer {
  override fun calcWidthInPixels(inlay: Inlay<*>) = component.preferredSize.width
}

/** An element shown at [offset]: painted after its line's end, or a component placed by the editor. */
class Inlay<T : EditorCustomElementRenderer> internal constructor(
  val editor: Editor,
  val renderer: T,
  private val marker: RangeMarker,
  val isAfterLineEnd: Boolean,
  private val model: InlayModel,
) : Disposable {
  val offset: Int
    get() = marker.startOffset

  override fun dispose() {
    marker.dispose()
    model.remove(this)
  }
}

class InlayModel internal constructor(private val editor: EditorImpl) {
  val inlays = CopyOnWriteArrayList<Inlay<*>>()

  /**
   * The properties argument is ignored, so settings such as showWhenFolded have no effect, unlike
   * in the IDE.
   */
  fun <T : EditorCustomElementRenderer> addAfterLineEndElement(offset: Int, properties: InlayProperties, renderer: T): Inlay<T>? =
    add(offset, renderer, true)

  internal fun <T : EditorCustomElementRenderer> add(offset: Int, renderer: T, afterLineEnd: Boolean): Inlay<T> =
    Inlay(editor, renderer, editor.document.createRangeMarker(offset, offset), afterLineEnd, this).also {
      inlays.add(it)
      editor.inlaysChanged()
    }

  internal fun remove(inlay: Inlay<*>) {
    inlays.remove(inlay)
    editor.inlaysChanged()
  }
}

/** Adds [component] to the editor at [offset], inline or as a block below the offset's line. */
fun <T : JComponent> Editor.addComponentInlay(
  offset: Int,
  properties: InlayProperties,
  component: T,
  alignment: ComponentInlayAlignment?,
): Inlay<ComponentInlayRenderer<T>>? = inlayModel.add(offset, ComponentInlayRenderer(component, alignment ?: ComponentInlayAlignment.FIT_CONTENT_WIDTH), false)

class FoldRegion internal constructor(private val marker: RangeMarker, val placeholderText: String, private val model: FoldingModel) {
  // State may change outside runBatchFoldingOperation, and listeners hear of it at once;
  // collapsing hides no text and shows no placeholder here, while the IDE requires a batch
  // operation and replaces the folded text with the placeholder.
  var isExpanded = true
    set(value) {
      field = value
      model.listeners.forEach { it.onFoldRegionStateChange(this) }
    }
  val startOffset: Int
    get() = marker.startOffset
  val endOffset: Int
    get() = marker.endOffset
  val isValid: Boolean
    get() = marker.isValid
}

interface FoldingListener {
  fun onFoldRegionStateChange(region: FoldRegion) {}

  fun onFoldProcessingEnd() {}
}

/** Fold regions over the document; a collapsed region's text is hidden behind the inlay that takes its place. */
class FoldingModel internal constructor(private val document: Document) {
  private val regions = CopyOnWriteArrayList<FoldRegion>()
  internal val listeners = CopyOnWriteArrayList<FoldingListener>()

  val allFoldRegions: Array<FoldRegion>
    get() = regions.filter { it.isValid }.toTypedArray()

  /** A new region, or null where it would cross an existing one. */
  fun addFoldRegion(startOffset: Int, endOffset: Int, placeholderText: String): FoldRegion? {
    // Any overlap is refused here, including a region nested wholly inside another, while the IDE
    // accepts nested regions and refuses only ones that partly cross.
    if (startOffset >= endOffset || allFoldRegions.any { startOffset < it.endOffset && it.startOffset < endOffset }) return null
    return FoldRegion(document.createRangeMarker(startOffset, endOffset), placeholderText, this).also { regions.add(it) }
  }

  fun removeFoldRegion(region: FoldRegion) {
    regions.remove(region)
  }

  fun getCollapsedRegionAtOffset(offset: Int): FoldRegion? =
    allFoldRegions.firstOrNull { !it.isExpanded && offset >= it.startOffset && offset < it.endOffset }

  fun runBatchFoldingOperation(operation: Runnable) {
    operation.run()
    listeners.forEach { it.onFoldProcessingEnd() }
  }

  fun addListener(listener: FoldingListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }
}
