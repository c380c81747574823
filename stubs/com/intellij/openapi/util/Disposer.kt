// Stand-in for the IDE's Disposer: a tree of disposables; disposing a parent disposes its children first.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

object Disposer {
  private val children = HashMap<Disposable, MutableList<Disposable>>()
  private val disposed = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

  @Synchronized
  fun register(parent: Disposable, child: Disposable) {
    // A child registered again (such as a lambda that captures nothing, one shared instance) is live again.
    disposed.remove(child)
    children.getOrPut(parent) { mutableListOf() }.add(child)
  }

  fun newDisposable(): Disposable = object : Disposable.Default {}

  @Synchronized
  fun isDisposed(disposable: Disposable) = disposable in disposed

  fun dispose(disposable: Disposable) {
    val toDispose = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.values.forEach { it.remove(disposable) }
      children.remove(disposable).orEmpty()
    }
    toDispose.asReversed().forEach { dispose(it) }
    // An exception thrown while disposing a child stops the rest here, where the IDE's Disposer
    // goes on through the other children and rethrows afterwards.
    disposable.dispose()
  }
}
