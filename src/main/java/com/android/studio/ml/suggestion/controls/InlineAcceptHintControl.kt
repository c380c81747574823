/*
 * Shows a hint component as an inline inlay at a fixed offset. Construction registers the control
 * under the parent disposable and shows the hint at once, and the inlay is registered under the
 * control, so disposing the parent removes it.
 */
package com.android.studio.ml.suggestion.controls

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.ComponentInlayAlignmentCompat
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.addComponentInlay
import com.intellij.openapi.util.Disposer

/** Adds a "Tab to complete" inline hint right at its provided offset. */
class InlineAcceptHintControl(
  private val editor: Editor,
  parentDisposable: Disposable,
  private val offset: Int,
) : Disposable.Default {
  private var inlay: Inlay<*>? = null

  init {
    Disposer.register(parentDisposable, this)
    show()
  }

  private fun show() {
    // With no inline component alignment available, nothing is shown and inlay stays null.
    val alignment = ComponentInlayAlignmentCompat.INLINE_COMPONENT ?: return

    inlay =
      editor
        .addComponentInlay(
          offset = offset,
          properties = InlayProperties(),
          component = createTabToCompleteComponent(editor),
          alignment = alignment,
        )
        ?.also { Disposer.register(this, it) }
  }
}
