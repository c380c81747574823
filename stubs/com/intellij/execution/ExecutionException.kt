// Stand-in for the IDE's failure of a run or debug launch.
package com.intellij.execution

open class ExecutionException(message: String) : Exception(message)
