/*
 * Decides whether a file may be touched from two folder lists, with `*` matching every file.
 * getDecision finds the deepest included and the deepest excluded folder that hold the file, then
 * compares the two to choose the answer. The state goes to and from text as a JSON pair of path
 * lists, and that text is what PermissionSettings stores.
 */
package com.google.aiplugin.agents.permissions

import com.intellij.openapi.util.io.FileUtil
import kotlinx.serialization.json.Json
import java.io.File

/** Folders in which a file permission is granted ([included]) or denied ([excluded]); `*` stands for all. */
data class FilePermissionState(
  val included: List<File> = emptyList(),
  val excluded: List<File> = emptyList(),
) : PermissionState() {
  /** A JSON array of the two lists of paths, so that paths keep their spaces. */
  override fun toSerializedString(): String = Json.encodeToString(listOf(included.map { it.path }, excluded.map { it.path }))

  fun isIncluded(file: File): Boolean = getDecision(file) == PermissionDecision.APPROVED

  fun isExcluded(file: File): Boolean = getDecision(file) == PermissionDecision.DENIED

  /** The deepest folder that holds [file] decides; a denial wins when both lists name the same folder. */
  fun getDecision(file: File): PermissionDecision {
    // With no folder in either list holding the file, the result is ASK, so the user is asked.
    val bestIncluded = deepest(included, file)
    val bestExcluded = deepest(excluded, file)
    return when {
      bestIncluded == null && bestExcluded == null -> PermissionDecision.ASK
      bestExcluded == null -> PermissionDecision.APPROVED
      bestIncluded == null -> PermissionDecision.DENIED
      // Example: excluded `/p`, included `/p/src`. For `/p/src/A.kt`, `/p` covers `/p/src`, so the
      // deeper inclusion wins and the answer is APPROVED. An excluded `*` likewise loses to any
      // included folder, and the same folder in both lists falls through to DENIED.
      bestIncluded != bestExcluded && covers(bestExcluded, bestIncluded) -> PermissionDecision.APPROVED
      else -> PermissionDecision.DENIED
    }
  }

  /**
   * Keeps a later root only when the current best is its ancestor, so the deepest holding folder
   * remains. The non-strict isAncestor lets a root equal to the file itself count.
   */
  private fun deepest(roots: List<File>, file: File): File? =
    roots.filter { covers(it, file) }.fold(null as File?) { best, root -> if (best == null || covers(best, root)) root else best }

  companion object {
    private fun covers(root: File, file: File) = root.path == "*" || FileUtil.isAncestor(root, file, false)

    fun fromSerializedString(s: String): FilePermissionState =
      Json.decodeFromString<List<List<String>>>(s).let { (included, excluded) -> FilePermissionState(included.map(::File), excluded.map(::File)) }
  }
}
