// Stand-in for the IDE's write actions: the block runs at once, on the calling thread.
package com.intellij.openapi.application

object WriteAction {
  @Suppress("UNUSED_TYPE_PARAMETER")
  fun <T, E : Throwable> computeAndWait(action: () -> T): T = action()
}
