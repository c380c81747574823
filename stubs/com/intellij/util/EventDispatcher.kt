// Stand-in for the IDE's EventDispatcher: listeners of one interface, told in the order they were added through a
// multicaster.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.EventListener
import java.util.concurrent.CopyOnWriteArrayList

class EventDispatcher<T : EventListener> private constructor(listenerClass: Class<T>) {
  private val listeners = CopyOnWriteArrayList<T>()

  val multicaster: T = multicaster(listenerClass) { listeners }

  fun addListener(listener: T) {
    listeners.add(listener)
  }

  fun addListener(listener: T, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  fun removeListener(listener: T) {
    listeners.remove(listener)
  }

  companion object {
    fun <T : EventListener> create(listenerClass: Class<T>) = EventDispatcher(listenerClass)
  }
}

/** An instance of [listenerClass] whose calls go to each of [listeners]. */
internal fun <T : Any> multicaster(listenerClass: Class<T>, listeners: () -> List<Any>): T =
  listenerClass.cast(Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { proxy, method, args ->
    when (method.name) {
      "equals" -> proxy === args?.get(0)
      "hashCode" -> System.identityHashCode(proxy)
      "toString" -> "multicaster of ${listenerClass.name}"
      else -> listeners().forEach {
        // If a listener throws, the exception is rethrown and the remaining listeners are not
        // called, unlike the IDE's EventDispatcher, which logs the error and goes on to the next
        // listener.
        try {
          method.invoke(it, *(args ?: emptyArray()))
        } catch (e: InvocationTargetException) {
          throw e.targetException
        }
      }.let { null }
    }
  })
