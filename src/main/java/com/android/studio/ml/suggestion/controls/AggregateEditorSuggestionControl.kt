/*
 * Combines several suggestion controls into one and gathers every child's range markers. Children
 * are disposed with the aggregate, and their accept and reject events are forwarded to its
 * listeners. Showing, hint placement and inlay insertion are all derived from the children.
 */
package com.android.studio.ml.suggestion.controls

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

internal class AggregateEditorSuggestionControl(
    project: Project,
    private val childSuggestions: List<EditorSuggestionControl>,
) : EditorSuggestionControlBase(
    project,
    editor = uniqueEditor(childSuggestions),
    rangeMarkers = childSuggestions.flatMap { it.rangeMarkers }
) {

    private val childListener = object : EditorSuggestionControl.Listener {
        override fun onAccept() {
            listeners.onAccept()
        }

        override fun onReject() {
            listeners.onReject()
        }
    }

    init {
        childSuggestions.forEach { child ->
            Disposer.register(this, child)
            child.addListener(childListener, this)
        }
    }

    override fun doShow(): Boolean {
        // With &&, once a child returns false, show is not called on the remaining children.
        return childSuggestions.fold(true) { accumulator, control -> accumulator && control.show() }
    }

    // For example, children hinting at offsets 10 and 25 give ShowHintAtOffset(25), and no offset
    // hints give RenderedByControl.
    override val hintKind: HintKind get() = childSuggestions
        .map { it.hintKind }
        .filterIsInstance<ShowHintAtOffset>()
        .maxOfOrNull { it.offset }
        ?.let { ShowHintAtOffset(it) }
        ?: RenderedByControl

    override fun insertsInlaysInEditor(): Boolean =
        childSuggestions.any { it.insertsInlaysInEditor() }
}
