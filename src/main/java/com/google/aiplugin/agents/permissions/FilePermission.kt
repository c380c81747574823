/*
 * Models permissions for file operations and decides whether a file request matches them. A
 * request matches only when both its operation and its file type are covered. The decision then
 * comes from a folder state or, for a simple state, from whether the file lies under the project's
 * base path. FileType.getFileType classifies a file by name and attributes, FileTypes holds a type
 * together with the less sensitive types below it, and the create factories pick the first shared
 * permission that covers the requested operations and types.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import java.io.File

/**
 * Permission for [operations] on files of [fileTypes]. Its state is a [FilePermissionState] of folders, or a
 * [SimplePermissionState] that decides for every file in the project.
 */
open class FilePermission(
  id: String,
  displayName: String,
  val operations: FileOperations,
  val fileTypes: FileTypes,
) : Permission(id, displayName, "", if (FileOperation.WRITE in operations) BasicToolIcon.EDIT else BasicToolIcon.READ) {

  override fun match(context: ToolContext, request: PermissionRequest, state: PermissionState): PermissionDecision? {
    // A null result means this permission has nothing to say about the request, for example a
    // WRITE request against a read-and-list permission.
    if (request !is FilePermissionRequest || request.operation !in operations || !fileTypes.contains(request.type)) return null
    val decision = when (state) {
      is FilePermissionState -> state.getDecision(request.file)
      is SimplePermissionState -> if (ProjectFilePermission.isInProject(request.file, context.project)) state.decision else null
      else -> null
    }
    // A stored ASK is turned into null, so only APPROVED or DENIED count as a match.
    return decision?.takeIf { it != PermissionDecision.ASK }
  }

  override val defaultState: PermissionState = FilePermissionState()

  enum class FileOperation(val verb: String, val gerund: String) {
    READ("read", "reading"),
    WRITE("write", "writing"),
    DELETE("delete", "deleting"),
    RENAME("rename", "renaming"),
    LIST("list the files in", "listing"),
  }

  class FileOperations(vararg val operations: FileOperation) {
    operator fun contains(operation: FileOperation) = operation in operations

    /**
     * READ_AND_LIST covers FileOperations(READ) but not FileOperations(READ, WRITE).
     */
    fun covers(other: FileOperations) = other.operations.all { it in operations }

    companion object {
      val READ_AND_LIST = FileOperations(FileOperation.READ, FileOperation.LIST)
      val DELETE_AND_RENAME = FileOperations(FileOperation.DELETE, FileOperation.RENAME)
      val ALL = FileOperations(*FileOperation.values())
    }
  }

  /**
   * Declaration order is the sensitivity order that FileTypes compares with <. Reordering these
   * constants changes which types a permission covers.
   */
  enum class FileType(val displayName: String) {
    NORMAL("normal files"),
    EXECUTABLE("executable files"),
    SENSITIVE("sensitive files");

    companion object {
      private val SENSITIVE_NAMES = Regex(
        "(\\.env(\\..*)?|.*\\.(pem|key|p12|pfx|jks|keystore)|id_(rsa|dsa|ecdsa|ed25519)|credentials(\\..*)?|local\\.properties|\\.netrc|\\.npmrc)"
      )
      private val EXECUTABLE_EXTENSIONS = setOf("sh", "bash", "bat", "cmd", "exe", "ps1", "py", "jar")

      /**
       * Checks run top to bottom. "id_rsa" is SENSITIVE even when listed. "id_rsa.pub" does not
       * match the name pattern and, with extension pub, is NORMAL unless it is executable on disk.
       * "Deploy.SH" is EXECUTABLE because the extension is lowercased first.
       */
      fun getFileType(file: File, operation: FileOperation): FileType = when {
        SENSITIVE_NAMES.matches(file.name) -> SENSITIVE
        operation == FileOperation.LIST || file.isDirectory -> NORMAL
        file.extension.lowercase() in EXECUTABLE_EXTENSIONS || file.name == "gradlew" || (file.isFile && file.canExecute()) -> EXECUTABLE
        else -> NORMAL
      }
    }
  }

  /** A set of file types; with [includeLessSensitive], also every type less sensitive than [type]. */
  class FileTypes(type: FileType, includeLessSensitive: Boolean) {
    /**
     * FileTypes(EXECUTABLE, true) holds NORMAL and EXECUTABLE, in declaration order.
     */
    private val types = FileType.values().filter { it == type || (includeLessSensitive && it < type) }

    fun contains(type: FileType) = type in types

    /**
     * That set displays as "normal and executable files".
     */
    fun displayName() = types.joinToString(" and ") { it.displayName.removeSuffix(" files") } + " files"

    fun covers(other: FileTypes) = types.containsAll(other.types)

    override fun equals(other: Any?) = other is FileTypes && other.types == types

    override fun hashCode() = types.hashCode()

    companion object {
      val NORMAL = FileTypes(FileType.NORMAL, false)
      val NON_SENSITIVE = FileTypes(FileType.EXECUTABLE, true)
      val ALL = FileTypes(FileType.SENSITIVE, true)
    }
  }

  companion object {
    /** The shared folder permission that covers [operations] on [fileTypes]. */
    fun create(operations: FileOperations, fileTypes: FileTypes): Permission =
      SharedPermissions.ALL_FILE_PERMISSIONS.first {
        // Only folder permissions qualify, not project ones. If none covers the request, first
        // throws NoSuchElementException.
        it is FilePermission && it !is ProjectFilePermission && it.operations.covers(operations) &&
          it.fileTypes.covers(fileTypes)
      }
  }
}

/** Permission for [operations] on [fileTypes] anywhere in the project, held as a [SimplePermissionState]. */
class ProjectFilePermission(
  id: String,
  displayName: String,
  operations: FileOperations,
  fileTypes: FileTypes,
  override val defaultState: PermissionState = PermissionState.STATE_ASK,
) : FilePermission(id, displayName, operations, fileTypes) {
  companion object {
    /** The shared project permission that covers [operations] on [fileTypes], or the folder one when none does. */
    fun create(operations: FileOperations, fileTypes: FileTypes, defaultState: PermissionState): Permission =
      SharedPermissions.ALL_FILE_PERMISSIONS.filterIsInstance<ProjectFilePermission>().firstOrNull {
        it.operations.covers(operations) && it.fileTypes.covers(fileTypes)
      } ?: FilePermission.create(operations, fileTypes)

    /**
     * A null base path counts as outside the project. Because the ancestor test is not strict, the
     * base directory itself counts as inside.
     */
    fun isInProject(file: File, project: Project): Boolean =
      project.basePath?.let { FileUtil.isAncestor(File(it), file, false) } ?: false
  }
}
