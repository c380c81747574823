// Stand-in for the IDE's application: read and write actions run their block at once; the EDT is Swing's event thread.
package com.intellij.openapi.application

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ApplicationServices
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.SwingUtilities

fun <T> runReadAction(action: () -> T): T = action()

suspend fun <T> readAction(action: () -> T): T = action()

/** What a constrained read action waits for; indexes and PSI here are always ready. */
class ReadConstraint private constructor() {
  companion object {
    fun inSmartMode(project: com.intellij.openapi.project.Project) = ReadConstraint()
    fun withDocumentsCommitted(project: com.intellij.openapi.project.Project) = ReadConstraint()
  }
}

suspend fun <T> constrainedReadAction(vararg constraints: ReadConstraint, action: () -> T): T = action()

fun <T> runWriteAction(action: () -> T): T = action()

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher
  get() = Dispatchers.Swing

interface Application : Disposable {
  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  fun invokeAndWait(runnable: Runnable) = if (isDispatchThread) runnable.run() else SwingUtilities.invokeAndWait(runnable)

  fun executeOnPooledThread(runnable: Runnable): Future<*> = pool.submit(runnable)

  fun <T> runReadAction(action: () -> T): T = action()

  fun runWriteAction(runnable: Runnable) = runnable.run()

  val isDispatchThread: Boolean
    get() = SwingUtilities.isEventDispatchThread()

  /**
   * Always false in this stub, unlike the IDE's application, which returns true while running
   * under its test framework.
   */
  val isUnitTestMode: Boolean
    get() = false

  val isHeadlessEnvironment: Boolean
    get() = java.awt.GraphicsEnvironment.isHeadless()

  fun <T : Any> getService(serviceClass: Class<T>): T = ApplicationServices.container.get(serviceClass)

  val messageBus: com.intellij.util.messages.MessageBus
    get() = com.intellij.util.messages.MessageBus.of(this)

  override fun dispose() = ApplicationServices.dispose()

  companion object : Application {
    private val pool = Executors.newCachedThreadPool { Thread(it, "pooled").apply { isDaemon = true } }
  }
}

object ApplicationManager {
  fun getApplication(): Application = Application
}
