/*
 * Undoes folding over the ranges of the suggestion controls on screen. Controls register their
 * range markers through keepExpanded. enforce runs after every fold operation the editor finishes
 * and can also be called directly. It expands each collapsed region that overlaps a valid kept
 * range, unless CodeFolder made that region.
 */
package com.android.studio.ml.suggestion.controls

import com.android.studio.ml.suggestion.controls.CodeFolder.Companion.overlaps
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.FoldingListener
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the ranges of the shown controls unfolded: folds over them are expanded now and whenever folding changes,
 * except the folds the controls make themselves ([CodeFolder]).
 */
class FoldingRegionEnforcer(private val project: Project, private val editor: Editor, parentDisposable: Disposable) : Disposable.Default {
  /**
   * Copy-on-write, so enforce can iterate while controls add or drop ranges.
   */
  private val keptRanges = CopyOnWriteArrayList<RangeMarker>()

  init {
    Disposer.register(parentDisposable, this)
    editor.foldingModel.addListener(object : FoldingListener {
      override fun onFoldProcessingEnd() = enforce()
    }, this)
  }

  /** Keeps [rangeMarker] unfolded while [control] lives. */
  fun keepExpanded(rangeMarker: RangeMarker, control: EditorSuggestionControl) {
    keptRanges.add(rangeMarker)
    Disposer.register(control) { keptRanges.remove(rangeMarker) }
  }

  fun enforce() {
    val folds = editor.foldingModel.allFoldRegions.filter { region ->
      !region.isExpanded && !CodeFolder.isOwn(region) && keptRanges.any { it.isValid && region.overlaps(it.textRange) }
    }
    // Expanding is done in a batch. If that batch fires the listener again, the second pass finds
    // these regions already expanded and changes nothing.
    if (folds.isNotEmpty()) editor.foldingModel.runBatchFoldingOperation { folds.forEach { it.isExpanded = true } }
  }
}
