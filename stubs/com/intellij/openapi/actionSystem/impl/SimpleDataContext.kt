// Stand-in for the IDE's SimpleDataContext: a data context from a map of keys to values.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey

object SimpleDataContext {
  class Builder {
    private val values = HashMap<DataKey<*>, Any?>()

    fun <T> add(key: DataKey<T>, value: T?) = apply { values[key] = value }

    fun build(): DataContext = object : DataContext {
      @Suppress("UNCHECKED_CAST")
      override fun <T> getData(key: DataKey<T>) = values[key] as T?
    }
  }

  fun builder() = Builder()
}
