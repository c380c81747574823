package com.android.studio.ml.suggestion.controls

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.EventDispatcher
import com.intellij.util.concurrency.annotations.RequiresEdt
import java.awt.Rectangle
import java.util.concurrent.atomic.AtomicBoolean

abstract class EditorSuggestionControlBase(
  protected val project: Project,
  override val editor: Editor,
  override val rangeMarkers: List<RangeMarker>,
  override val hintText: String? = null,
  override val descriptionText: String? = null,
) : UserDataHolderBase(), EditorSuggestionControl, Disposable.Default {

  /**
   * Set by the first accept or reject. Later calls to either do nothing.
   */
  private val resolved: AtomicBoolean = AtomicBoolean()
  /**
   * Guards show so that the expanding and doShow run once. Every later call returns true without
   * redoing them.
   */
  private val hasBeenShown: AtomicBoolean = AtomicBoolean()
  private val eventDispatcher =
    EventDispatcher.create(EditorSuggestionControl.Listener::class.java)
  protected val listeners: EditorSuggestionControl.Listener
    get() = eventDispatcher.multicaster

  override val isVisible: Boolean
    @RequiresEdt
    get() {
      // Marker offsets and editor layout are read here, hence the read action.
      return runReadAction {
        val visibleArea = editor.visibleAreaWithoutStickyLines()
        // Visible if any marker overlaps the visible area vertically.
        rangeMarkers.any { visibleArea.contains(it) }
      }
    }

  /**
   * Folds the non-empty text ranges of [rangeMarkers] in the editor.
   *
   * Returns the text ranges, or null if one of them could not be folded.
   */
  protected fun doFold(): List<TextRange>? {
    // Empty ranges are skipped for folding but still included in the returned list.
    val hiddenTextRanges: List<TextRange> = rangeMarkers.map(RangeMarker::getTextRange)
    for (hiddenTextRange in hiddenTextRanges) {
      // If the hidden region is empty, we don't really need to do anything.
      if (hiddenTextRange.isEmpty) continue

      val editorFolder =
        CodeFolder.create(project = project, editor = editor, hiddenArea = hiddenTextRange)
      // Folding can fail, in which case the suggestion cannot be folded.
      if (editorFolder == null) {
        // Folds created before this failure stay registered to this control and go away when it is
        // disposed.
        return null
      }

      // Tie the fold's lifetime to this control
      Disposer.register(this, editorFolder)
    }

    return hiddenTextRanges
  }

  override fun addListener(listener: EditorSuggestionControl.Listener, parentDisposable: Disposable?) {
    parentDisposable
      ?.let { eventDispatcher.addListener(listener, it) }
      ?: eventDispatcher.addListener(listener)
  }

  override fun removeListener(listener: EditorSuggestionControl.Listener) {
    eventDispatcher.removeListener(listener)
  }

  override fun accept() {
    // compareAndSet keeps racing accept and reject calls from both notifying listeners.
    if (resolved.compareAndSet(false, true)) {
      listeners.onAccept()
    }
  }

  override fun reject() {
    if (resolved.compareAndSet(false, true)) {
      listeners.onReject()
    }
  }

  override fun getVisualBoundsInEditorComponent(): Rectangle? = null

  override val logicalPosition: LogicalPosition get() {
    // Anchors at the earliest start among the markers. minOf throws if rangeMarkers is empty.
    return editor.offsetToLogicalPosition(rangeMarkers.minOf { it.textRange.startOffset })
  }

  final override fun show(): Boolean {
    if (!hasBeenShown.compareAndSet(false, true)) {
      return true
    } else {
      // Ensure that any range markers that partially overlap with an existing collapsed region
      // expand them so we see the diff.
      rangeMarkers
        .map { it.textRange }
        .forEach { markerRange ->
          CodeFolder.ensureExpanded(editor = editor, rangeToExpand = markerRange)
        }

      return doShow()
    }
  }

  abstract override val hintKind: HintKind

  protected abstract fun doShow(): Boolean

  /**
   * Checked at call time, so folds made by doShow count once show has run.
   */
  final override fun movesCodeOnShow(): Boolean =
    insertsInlaysInEditor() || rangeMarkers.any { CodeFolder.isInFoldedRegion(editor, it.textRange) }

  /**
   * Same earliest start offset as logicalPosition. It also throws on an empty list.
   */
  override fun caretOffsetForMove(): Int = rangeMarkers.minOf(RangeMarker::getStartOffset)

  @RequiresEdt
  private fun Rectangle.contains(rangeMarker: RangeMarker): Boolean {
    // Vertical overlap only, with x ignored. For an area with y=100 and height=50, a marker whose
    // start is at y=80 and end at y=120 counts.
    return editor.offsetToXY(rangeMarker.endOffset).y >= y &&
      editor.offsetToXY(rangeMarker.startOffset).y <= y + height
  }
}
