// Stand-in for the IDE's ProcessOutput: what a finished process wrote and its exit code.
package com.intellij.execution.process

class ProcessOutput {
  private val out = StringBuilder()
  private val err = StringBuilder()
  var exitCode: Int = -1
  var isTimeout: Boolean = false

  val stdout: String
    get() = synchronized(out) { out.toString() }
  val stderr: String
    get() = synchronized(err) { err.toString() }
  val stdoutLines: List<String>
    get() = stdout.lines().filter { it.isNotEmpty() }

  fun appendStdout(text: String) = synchronized(out) { out.append(text) }

  fun appendStderr(text: String) = synchronized(err) { err.append(text) }
}
