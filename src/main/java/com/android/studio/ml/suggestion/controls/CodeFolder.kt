/*
 * Folds editor text behind an empty placeholder for a control, and remembers which fold regions it
 * made so FoldingRegionEnforcer can tell them apart from ordinary folds. create adds the region
 * and collapses it in one batch, and dispose removes it again. The static helpers expand or
 * inspect collapsed regions by document offset.
 */
package com.android.studio.ml.suggestion.controls

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import java.util.Collections
import java.util.WeakHashMap

/** A collapsed fold that hides text a control shows otherwise; disposing it removes the fold. */
class CodeFolder private constructor(private val editor: Editor, private val region: FoldRegion) : Disposable {
  override fun dispose() {
    editor.foldingModel.runBatchFoldingOperation { editor.foldingModel.removeFoldRegion(region) }
    ownRegions.remove(region)
  }

  companion object {
    /**
     * Weak keys let a region drop out of the set once nothing else holds it. The synchronized
     * wrapper allows adds, removes and membership tests from several threads.
     */
    private val ownRegions: MutableSet<FoldRegion> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

    /** Hides [hiddenArea] behind an empty placeholder, or returns null when it cannot be folded. */
    fun create(project: Project, editor: Editor, hiddenArea: TextRange): CodeFolder? {
      var region: FoldRegion? = null
      editor.foldingModel.runBatchFoldingOperation {
        region = editor.foldingModel.addFoldRegion(hiddenArea.startOffset, hiddenArea.endOffset, "")?.also {
          // The region is recorded before it is collapsed. A fold listener that runs when this
          // batch ends, such as the enforcer's, therefore already sees it as a control's own fold
          // and leaves it folded.
          ownRegions.add(it)
          it.isExpanded = false
        }
      }
      return region?.let { CodeFolder(editor, it) }
    }

    /** Expands the collapsed regions that overlap [rangeToExpand]. */
    fun ensureExpanded(editor: Editor, rangeToExpand: TextRange) {
      val collapsed = editor.foldingModel.allFoldRegions.filter { !it.isExpanded && it.overlaps(rangeToExpand) }
      if (collapsed.isNotEmpty()) editor.foldingModel.runBatchFoldingOperation { collapsed.forEach { it.isExpanded = true } }
    }

    /** Whether a collapsed region holds all of [range]. */
    fun isInFoldedRegion(editor: Editor, range: TextRange): Boolean =
      editor.foldingModel.allFoldRegions.any { !it.isExpanded && it.startOffset <= range.startOffset && range.endOffset <= it.endOffset }

    /** Whether a control's own fold made [region]. */
    internal fun isOwn(region: FoldRegion) = region in ownRegions

    /**
     * The test is half-open: a region 10..20 and a range 20..25 only touch, so they do not
     * overlap.
     */
    internal fun FoldRegion.overlaps(range: TextRange) = startOffset < range.endOffset && range.startOffset < endOffset
  }
}
