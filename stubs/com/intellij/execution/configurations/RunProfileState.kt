// Stand-ins for the IDE's state of a launched run profile and the debugger's connection to a process.
package com.intellij.execution.configurations

/**
 * Has no execute method, unlike the IDE's interface.
 */
interface RunProfileState

class RemoteConnection(val hostName: String, val address: String)
