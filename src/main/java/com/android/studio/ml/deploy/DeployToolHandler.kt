/*
 * Launches an app module in Run or Debug mode and suspends the caller until the launch resolves.
 * handle finds the module, executes a run configuration and, inside suspendCancellableCoroutine,
 * registers a one-shot listener before calling startNotify. Run mode uses a process listener and
 * Debug mode uses a debug-process listener. Each listener resumes the continuation with a success
 * or error response and then removes itself. Coroutine cancellation removes the listener too.
 */
package com.android.studio.ml.deploy

import com.android.tools.idea.execution.common.processhandler.AndroidProcessHandler
import com.android.tools.idea.execution.common.processhandler.AndroidRemoteDebugProcessHandler
import com.android.tools.idea.run.AndroidRunConfiguration
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.debugger.DebuggerManager
import com.intellij.debugger.engine.DebugProcess
import com.intellij.debugger.engine.DebugProcessListener
import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.RemoteConnection
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Builds and launches the app of the module in [args] with the Run or Debug executor, then waits until the app has
 * started (Run) or the debugger has attached (Debug).
 */
class DeployToolHandler(private val context: ToolContext, private val args: DeployToolArgs) : ToolHandler {
  override suspend fun handle(): Response {
    // An unknown module name ends the call with an error response and nothing is launched.
    val module = ModuleManager.getInstance(context.project).findModuleByName(args.moduleName)
                 ?: return Response(error = "Module ${args.moduleName} not found")
    val debug = args.mode == DeployToolArgs.DeployMode.DEBUG
    val processHandler = try {
      // Only ExecutionException is turned into an error response; other exceptions propagate to
      // the caller.
      AndroidRunConfiguration(module).execute(debug)
    } catch (e: ExecutionException) {
      return Response(error = "Failed to deploy: ${e.message}")
    }
    // Debug mode casts the handler to AndroidRemoteDebugProcessHandler and Run mode to
    // AndroidProcessHandler, so a handler of another type throws here. The listener is added
    // before startNotify so events fired once notification starts reach it.
    return suspendCancellableCoroutine { continuation ->
      if (debug) handleDebug(continuation, context.project, processHandler as AndroidRemoteDebugProcessHandler)
      else handleRun(continuation, processHandler as AndroidProcessHandler)
      processHandler.startNotify()
    }
  }
}

private fun handleRun(
  continuation: CancellableContinuation<Response>,
  processHandler: AndroidProcessHandler) {
  // lateinit lets the anonymous listener pass itself to the cleanup function.
  lateinit var listener: ProcessListener
  listener = object : ProcessListener {
    override fun startNotified(event: ProcessEvent) {
      val appId = processHandler.targetApplicationId
      // Device serial numbers are comma-joined; for example, devices "A" and "B" give "A,B".
      val devices = processHandler.allMonitoringDevices().joinToString(separator = ",") { device ->
        device.serialNumber
      }

      continuation.resume(Response("Successfully deployed ${appId} to the following devices ${devices}"))
      // Removing the listener right after resuming keeps later events from resuming the
      // continuation a second time, which would throw.
      handleRunCleanup(processHandler, listener)
    }

    // Termination and output events only print to stdout; they never resume the continuation.
    override fun processTerminated(event: ProcessEvent) {
      println("processTerminated")
    }

    override fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {
      println("processWillTerminate")
    }

    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
      println("onTextAvailable")
    }

    override fun processNotStarted() {
      // Resumes with a failure message when the process never starts.
      continuation.resume(Response(null, "Process not started"))
      handleRunCleanup(processHandler, listener)
    }

  }
  // If the waiting coroutine is cancelled, the listener is detached so it cannot resume a
  // cancelled continuation.
  continuation.invokeOnCancellation { handleRunCleanup(processHandler, listener) }
  processHandler.addProcessListener(listener)
}

private fun handleRunCleanup(processHandler: AndroidProcessHandler, listener: ProcessListener) {
  processHandler.removeProcessListener(listener)
}

private fun handleDebug(
  continuation: CancellableContinuation<Response>,
  project: Project,
  processHandler: AndroidRemoteDebugProcessHandler) {
   // The listener attaches to the debug process the DebuggerManager associates with this handler.
   val process = DebuggerManager.getInstance(project).getDebugProcess(processHandler)
  lateinit var listener: DebugProcessListener
  listener = object : DebugProcessListener {
    override fun processAttached(debugProcess: DebugProcess) {
      // Falls back to "Unknown" when the handler reports no package names.
      val appId = processHandler.applicationPackageNames.firstOrNull() ?: "Unknown"
      val serialNumber = processHandler.connectedDevice.serialNumber

      continuation.resume(Response("Successfully deployed ${appId} to the device ${serialNumber}"))
      handleDebugCleanup(process, listener)
    }

    override fun attachException(
      state: RunProfileState,
      exception: ExecutionException,
      remoteConnection: RemoteConnection
    ) {
      // An attach failure resumes with a fixed message; the exception itself is not included in
      // the response.
      continuation.resume(Response(null, "Failed to attach to process"))
      handleDebugCleanup(process, listener)
    }

  }
  // Cancellation detaches the debug listener in the same way as Run mode.
  continuation.invokeOnCancellation { handleDebugCleanup(process, listener)  }

  process.addDebugProcessListener(listener)
}

private fun handleDebugCleanup(process: DebugProcess, listener: DebugProcessListener) {
  process.removeDebugProcessListener(listener)
}
