// Stand-in for the Android IDE's update of a layout model from a render result's views.
package com.android.tools.idea.uibuilder.scene

import com.android.tools.idea.common.model.NlModel
import com.android.tools.rendering.RenderResult
import com.android.tools.rendering.ViewInfo

object NlModelHierarchyUpdater {
  fun updateHierarchy(result: RenderResult, model: NlModel) = model.modelUpdater?.update(model, result.rootViews)
}

/** Parses a rendered view tree into its accessibility nodes: each view, depth first. */
fun getAccessibilityBasedHierarchyParser(): (ViewInfo) -> List<ViewInfo> = { root ->
  generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten().toList()
}
