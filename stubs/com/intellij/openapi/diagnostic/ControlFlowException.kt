// Stand-in for the IDE's ControlFlowException: exceptions that steer control flow and are never logged.
package com.intellij.openapi.diagnostic

interface ControlFlowException
