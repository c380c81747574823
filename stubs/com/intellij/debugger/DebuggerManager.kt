// Stand-in for the IDE's debugger manager: one debug process per debugged process handler.
package com.intellij.debugger

import com.intellij.debugger.engine.DebugProcess
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

class DebuggerManager private constructor() {
  private val processes = ConcurrentHashMap<ProcessHandler, DebugProcess>()

  /**
   * Creates a process for any handler, whereas the IDE returns null when the handler is not being
   * debugged.
   */
  fun getDebugProcess(processHandler: ProcessHandler): DebugProcess = processes.getOrPut(processHandler) { DebugProcess(processHandler) }

  companion object {
    private val instances = ConcurrentHashMap<Project, DebuggerManager>()

    fun getInstance(project: Project): DebuggerManager = instances.getOrPut(project) { DebuggerManager() }
  }
}
