// Stand-in for the IDE's typed keys (e.g. a process output's type).
package com.intellij.openapi.util

class Key<T>(val name: String) {
  override fun toString() = name

  companion object {
    fun <T> create(name: String) = Key<T>(name)
  }
}
