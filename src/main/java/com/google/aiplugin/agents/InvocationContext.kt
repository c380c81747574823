package com.google.aiplugin.agents

import com.intellij.openapi.project.Project

/** One agent session in [project]; [sessionId] keys the session's plan. */
class InvocationContext(val project: Project, val sessionId: String)
