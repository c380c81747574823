// Stand-in for the IDE's message bus: topics of a listener interface; publishers reach the subscribers of the bus
// and the listeners plugin.xml declares for the topic (`projectListeners`/`applicationListeners`).
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.PluginDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.multicaster
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
  constructor(listenerClass: Class<L>) : this(listenerClass.simpleName, listenerClass)
}

class MessageBus private constructor(private val project: Project?) {
  private val subscribers = ConcurrentHashMap<Topic<*>, CopyOnWriteArrayList<Any>>()
  private val declared = ConcurrentHashMap<Topic<*>, List<Any>>()

  fun connect(): MessageBusConnection = MessageBusConnection(this)

  fun connect(parentDisposable: Disposable): MessageBusConnection = connect().also { Disposer.register(parentDisposable, it) }

  /**
   * Each bus stands alone: publishing on the application bus reaches no project's subscribers,
   * where the IDE's bus by default broadcasts a topic to its child buses too.
   */
  fun <L : Any> syncPublisher(topic: Topic<L>): L = multicaster(topic.listenerClass) { declaredListeners(topic) + subscribers[topic].orEmpty() }

  internal fun subscribe(topic: Topic<*>, handler: Any) {
    subscribers.getOrPut(topic) { CopyOnWriteArrayList() }.add(handler)
  }

  internal fun unsubscribe(topic: Topic<*>, handler: Any) {
    subscribers[topic]?.remove(handler)
  }

  private fun declaredListeners(topic: Topic<*>) = declared.getOrPut(topic) {
    val tag = if (project == null) "applicationListeners" else "projectListeners"
    PluginDescriptor.elements.filter { it.tagName == "listener" && it.parentNode.nodeName == tag && it.getAttribute("topic") == topic.listenerClass.name }
      .map { PluginDescriptor.instantiate(it.getAttribute("class"), project) }
  }

  companion object {
    private val buses = Collections.synchronizedMap(WeakHashMap<Any, MessageBus>())

    /** The bus of a project, or of the application for any other owner. */
    fun of(owner: Any): MessageBus = buses.getOrPut(owner) { MessageBus(owner as? Project) }
  }
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
  private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    subscriptions.add(topic to handler)
    bus.subscribe(topic, handler)
  }

  override fun dispose() = subscriptions.forEach { (topic, handler) -> bus.unsubscribe(topic, handler) }
}
