// Stand-in for the IDE's process handlers: a launched process whose listeners hear when it starts (startNotify), or
// that it did not start.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList

class ProcessEvent(val processHandler: ProcessHandler, val text: String? = null)

interface ProcessListener {
  fun startNotified(event: ProcessEvent) {}
  fun processTerminated(event: ProcessEvent) {}
  fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {}
  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
  fun processNotStarted() {}
}

abstract class ProcessHandler {
  protected val listeners = CopyOnWriteArrayList<ProcessListener>()

  fun addProcessListener(listener: ProcessListener) = listeners.add(listener)

  fun removeProcessListener(listener: ProcessListener) = listeners.remove(listener)

  /** Starts the process and tells the listeners whether it started. */
  fun startNotify() {
    // Here startNotify starts the process itself, whereas the IDE's startNotify only tells
    // listeners startNotified.
    if (start()) listeners.forEach { it.startNotified(ProcessEvent(this)) } else listeners.forEach { it.processNotStarted() }
  }

  protected abstract fun start(): Boolean
}
