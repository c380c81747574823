package com.google.aiplugin.rag.internal

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWithId

/** The file's id in the index, or null for a file that has none. */
fun id(file: VirtualFile): Int? = (file as? VirtualFileWithId)?.id
