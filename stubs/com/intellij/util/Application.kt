// Stand-in for the IDE's top-level access to the application.
@file:JvmName("ApplicationUtil")

package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

val application: Application
  get() = ApplicationManager.getApplication()
