/*
 * Declares a disposable session of suggestion controls whose only extra step is start.
 */
package com.android.studio.ml.suggestion.session

import com.intellij.openapi.Disposable

/** Shows a set of suggestion controls in an editor until they are resolved; disposing it ends it. */
interface SuggestionControlSession : Disposable {
  fun start()
}
