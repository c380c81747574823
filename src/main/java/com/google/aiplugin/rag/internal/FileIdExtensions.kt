package com.google.aiplugin.rag.internal

import com.intellij.openapi.vfs.VirtualFile

/** The file's id in the index, or null for a file that has none. */
fun VirtualFile.id(): Int? = id(this)
