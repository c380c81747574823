/*
 * Holds the list-files tool's argument and renders virtual files as a JSON array of name and
 * directory-flag objects.
 */
package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.tools.ToolArgument
import com.intellij.openapi.vfs.VirtualFile
import com.google.gson.Gson
import kotlinx.serialization.Serializable

@Serializable
data class ListFilesToolArgs(@ToolArgument("The absolute path of the directory to list.") val absolutePath: String)

/** The entries as a JSON list of `{name, isDirectory}`. */
fun List<VirtualFile>.toJson(): String = Gson().toJson(map { mapOf("name" to it.name, "isDirectory" to it.isDirectory) })
