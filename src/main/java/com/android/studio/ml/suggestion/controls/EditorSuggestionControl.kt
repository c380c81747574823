package com.android.studio.ml.suggestion.controls

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.util.UserDataHolder
import com.intellij.util.concurrency.annotations.RequiresEdt
import java.awt.Rectangle
import java.util.EventListener

/**
 * A suggestion anchored to range markers in one editor. Call show first, and do not use the
 * control if it returns false. After that, accept or reject resolves it. It is a Disposable, so
 * its lifetime can be tied to a parent.
 */
interface EditorSuggestionControl : Disposable, UserDataHolder {
  /*
   * Provides the editor matching the value returned by [getRangeMarkers].
   *
   * Requires read access.
   */
  val editor: Editor

  /*
   * Provides the range markers where the editor should anchor the suggestion.
   */
  val rangeMarkers: List<RangeMarker>

  /**
   * [true] if the editor should insert inlays anchored to [rangeMarkers] as part of [show].
   *
   * [false] indicates the editor is only performing folding behavior
   */
  fun insertsInlaysInEditor(): Boolean

  /**
   * The offset at which the caret should be placed if the suggestion moved code (i.e.
   * [insertsInlaysInEditor] == true || [movesCodeOnShow] == true)
   */
  fun caretOffsetForMove(): Int

  /**
   * Returns true if the suggestion is visible on the editor.
   *
   * Requires read access.
   */
  @get:RequiresEdt val isVisible: Boolean

  /** Returns hint text for this suggestion. */
  val hintText: String?

  /** Returns description for this suggestion. */
  val descriptionText: String?

  fun addListener(listener: Listener, parentDisposable: Disposable? = null)

  /**
   * Only needed for listeners added without a parentDisposable. The others are dropped when that
   * parent is disposed.
   */
  fun removeListener(listener: Listener)

  /**
   * Must be called when the user accepts the suggestion.
   *
   * Can be called by the suggestion itself. If called, the suggestion should notify its listeners
   * by calling [Listener#onAccept].
   *
   * Idempotent.
   */
  fun accept()

  /**
   * Must be called when the user rejects the suggestion.
   *
   * Idempotent
   */
  fun reject()

  /**
   * Returns the position at which the suggestion is anchored (i.e. where the editor shifts the code
   * to display the suggestion)
   */
  val logicalPosition: LogicalPosition

  /**
   * Shows the hint/code preview in the editor based on the widget's [hintKind].
   *
   * Returns false if the suggestion cannot be shown, in which case the control should not be used.
   */
  fun show(): Boolean

  /**
   * Returns the kind of hint displayed by this suggestion. Must be constant.
   */
  val hintKind: HintKind

  /** Listens for user interactions with the suggestion. */
  interface Listener : EventListener {
    /**
     * Empty defaults let a listener override only the event it cares about.
     */
    fun onAccept() {}

    /**
     * In EditorSuggestionControlBase, onAccept and onReject share one resolved flag, so at most
     * one of them fires, and only once.
     */
    fun onReject() {}
  }

  /**
   * Returns the visual bounds of the suggestion within the editor component, or null if there are
   * none.
   */
  fun getVisualBoundsInEditorComponent(): Rectangle? = null

  /**
   * Returns whether or not the controlled suggestion moved code on [show]. That is,
   * [insertsInlaysInEditor] returns true or a [RangeMarker] was wrapped by folding.
   */
  fun movesCodeOnShow(): Boolean
}
