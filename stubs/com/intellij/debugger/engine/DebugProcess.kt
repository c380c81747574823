// Stand-in for the IDE's debug process: attaches to a started process, or reports that attaching failed.
package com.intellij.debugger.engine

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.RemoteConnection
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.process.ProcessHandler
import java.util.concurrent.CopyOnWriteArrayList

interface DebugProcessListener {
  fun processAttached(debugProcess: DebugProcess) {}
  fun attachException(state: RunProfileState, exception: ExecutionException, remoteConnection: RemoteConnection) {}
}

class DebugProcess(val processHandler: ProcessHandler) {
  private val listeners = CopyOnWriteArrayList<DebugProcessListener>()

  fun addDebugProcessListener(listener: DebugProcessListener) = listeners.add(listener)

  fun removeDebugProcessListener(listener: DebugProcessListener) = listeners.remove(listener)

  /** Called when the debugged process started ([started]) or failed to start, with [serialNumber]'s debug port. */
  fun attach(started: Boolean, serialNumber: String) {
    // The IDE's DebugProcess has no such call; here it alone tells the listeners, passing an empty
    // RunProfileState on failure.
    val connection = RemoteConnection("localhost", "$serialNumber:jdwp")
    listeners.forEach {
      if (started) it.processAttached(this)
      else it.attachException(object : RunProfileState {}, ExecutionException("Process did not start"), connection)
    }
  }
}
