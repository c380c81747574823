/*
 * Decides how to ask the user about one file operation: the class asks for permission for a single
 * file, operation and detected file type, and the companion builds it by classifying the file's
 * type. getApprovalOptions offers Accept and Reject plus options that set a wider scope. Choosing
 * one of those options writes new state through context.permissions.updateState before it returns
 * a decision. createRequestRationale tries three explanations in a fixed order and returns the
 * first that applies: approval inside the project but not outside it, approval for another folder
 * or file type, or an earlier denial. suggestFileTypes and suggestFilePermission choose which
 * stored permission a scope option changes.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.permissions.FilePermission.FileOperation
import com.google.aiplugin.agents.permissions.FilePermission.FileOperation.WRITE
import com.google.aiplugin.agents.permissions.FilePermission.FileOperations
import com.google.aiplugin.agents.permissions.FilePermission.FileType
import com.google.aiplugin.agents.permissions.FilePermission.FileType.EXECUTABLE
import com.google.aiplugin.agents.permissions.FilePermission.FileType.SENSITIVE
import com.google.aiplugin.agents.permissions.FilePermission.FileTypes
import com.google.aiplugin.agents.permissions.ProjectFilePermission.Companion.isInProject
import com.google.aiplugin.agents.permissions.SharedPermissions.READ_PROJECT_FILE_PERMISSION
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.util.io.FileUtil
import java.io.File

/** A request for permission to perform a [FilePermission.FileOperation] on a [File]. */
class FilePermissionRequest(
  val context: ToolContext,
  val file: File,
  val operation: FileOperation,
  val type: FileType,
) : PermissionRequest() {

  /**
   * The prompt combines the operation's verb with the shortened path from getDisplayPath.
   */
  override fun displayName(): String {
    return "The agent wants permission to ${operation.verb} ${displayPath()}"
  }

  fun displayPath(): String {
    return getDisplayPath(context, file)
  }

  /**
   * The same shared list is returned for every request, whatever the file or operation.
   */
  override fun associatedPermissions(context: ToolContext): List<Permission> {
    return SharedPermissions.ALL_FILE_PERMISSIONS
  }

  override fun getApprovalOptions(context: ToolContext): ApprovalOptions {
    // Being inside the project decides two things: whether the third option covers the whole
    // project or the parent folder, and which kind of permission the Never option changes.
    val fileInProject = isInProject(file, context.project)
    val suggestedFileTypes = suggestFileTypes()
    return ApprovalOptions(
      when (operation) {
        // Only WRITE gets the edit icon; every other operation, DELETE and RENAME included, shows
        // the read icon.
        FileOperation.WRITE -> BasicToolIcon.EDIT
        else -> BasicToolIcon.READ
      },
      displayName(),
      "Allow ${operation.gerund} ${file.name}?",
      createRequestRationale(context),
      listOfNotNull(
        "Accept" to { PermissionDecision.APPROVED },
        "Reject" to { PermissionDecision.DENIED },
        if (fileInProject) {
                "Allow ${operation.gerund} all files in the project" to
                  fun(): PermissionDecision {
                    // Inside the project the suggested permission is set to approved outright, and
                    // any state it had before is replaced.
                    val permission = suggestFilePermission(suggestedFileTypes, true)
                    context.permissions.updateState(permission) {
                      PermissionState.STATE_APPROVED
                    }
                    return PermissionDecision.APPROVED
                  }
              } else {
                // parentFile is null for a root or a bare relative name such as File("notes.txt");
                // in that case the first filesystem root is used as the folder.
                val folder = file.parentFile ?: File.listRoots()[0]
                "Allow ${operation.gerund} ${
                  if (operation == FileOperation.READ) "files" else suggestedFileTypes.displayName()
                } in the parent folder" to
                  fun(): PermissionDecision {
                    val permission = suggestFilePermission(suggestedFileTypes, false)
                    // The folder is added to an existing folder state after dropping included
                    // entries that lie strictly beneath it. For example, included [/a/b/c] with
                    // folder /a/b becomes [/a/b].
                    context.permissions.updateState(permission) { state ->
                      if (state is FilePermissionState) {
                        state.copy(
                          included = state.included.filter { includedFolder ->
                            !FileUtil.isAncestor(folder, includedFolder, true)
                          } + folder,
                        )
                      } else {
                        // A state that is not a folder state is replaced by one that includes only
                        // this folder and sets no exclusions.
                        FilePermissionState(listOf(folder))
                      }
                    }
                    return PermissionDecision.APPROVED
                  }
              },
        "Allow ${operation.gerund} all files" to
          fun(): PermissionDecision {
            val permission = suggestFilePermission(suggestedFileTypes, false)
            context.permissions.updateState(permission) { state ->
              if (state is FilePermissionState) {
                // Stores the single entry File("*") as included and clears every exclusion,
                // keeping the rest of the existing state through copy.
                state.copy(included = listOf(File("*")), excluded = emptyList())
              } else {
                FilePermissionState(listOf(File("*")), emptyList())
              }
            }
            return PermissionDecision.APPROVED
          },
        "Never allow ${operation.gerund} files" to
          fun(): PermissionDecision {
            // Inside the project the permission is a project permission and becomes a plain
            // denial. Outside it, the folder state is set to include nothing and exclude
            // File("*").
            val permission = suggestFilePermission(suggestedFileTypes, fileInProject)
            context.permissions.updateState(permission) { state ->
              if (fileInProject) {
                PermissionState.STATE_DENIED
              } else if (state is FilePermissionState) {
                state.copy(included = emptyList(), excluded = listOf(File("*")))
              } else {
                FilePermissionState(emptyList(), listOf(File("*")))
              }
            }
            return PermissionDecision.DENIED
          },
      ),
    )
  }

  /**
   * The type set is recomputed from the file and operation. A set containing SENSITIVE is kept
   * narrow. Otherwise READ and LIST widen to all non-sensitive types, while other operations keep
   * the detected set.
   */
  private fun suggestFileTypes(): FilePermission.FileTypes {
    val filesTypeSet = FileTypes(FileType.getFileType(file, operation), true)
    if (filesTypeSet.contains(FileType.SENSITIVE)) return filesTypeSet
    return if (operation == FileOperation.READ || operation == FileOperation.LIST)
      FileTypes.NON_SENSITIVE
    else filesTypeSet
  }

  private fun suggestFilePermission(
    suggestedFileTypes: FileTypes,
    fileInProject: Boolean,
  ): Permission {
    // Operations are grouped so that approving one also covers its pair: READ goes with LIST, and
    // DELETE goes with RENAME. Any other operation stands alone.
    val operations =
      when (operation) {
        FileOperation.READ,
        FileOperation.LIST -> FileOperations.READ_AND_LIST
        FileOperation.DELETE,
        FileOperation.RENAME -> FileOperations.DELETE_AND_RENAME
        else -> FileOperations(operation)
      }
    // The project permission starts in the ask state; the option that calls this then sets its
    // real state through updateState.
    return if (fileInProject)
      ProjectFilePermission.create(operations, suggestedFileTypes, PermissionState.STATE_ASK)
    else FilePermission.create(operations, suggestedFileTypes)
  }

  /**
   * The Elvis chain sets the order: an explanation about the project boundary takes priority over
   * one about file type or folder, which takes priority over an earlier denial.
   */
  override fun createRequestRationale(context: ToolContext): String? {
    val settings = context.permissions.settings
    val fileInProject = isInProject(file, context.project)
    return createRationaleForEscalationOutsideProject(settings, fileInProject)
      ?: createRationaleForEscalationOfFileType(settings)
      ?: createRationaleForDeniedPermissions(settings, fileInProject)
  }

  private fun createRationaleForEscalationOutsideProject(
    settings: PermissionSettings,
    fileInProject: Boolean,
  ): String? {
    // Only READ, WRITE and DELETE on files outside the project can produce this explanation; every
    // other case returns null.
    if (
      operation == FileOperation.READ || operation == WRITE || operation == FileOperation.DELETE
    ) {
      if (!fileInProject) {
        // Lists the project-level permissions that, if approved, show the user already trusts this
        // operation inside the project. A sensitive write gets an empty list here and is checked
        // separately below.
        val projectAllowedPermissions =
          when {
            operation == FileOperation.READ -> listOf(READ_PROJECT_FILE_PERMISSION)
            operation == FileOperation.DELETE -> listOf(SharedPermissions.DELETE_PROJECT_FILE_PERMISSION)
            type == FileType.NORMAL -> listOf(SharedPermissions.WRITE_PROJECT_FILE_PERMISSION)
            type == EXECUTABLE ->
              listOf(
                SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION,
                SharedPermissions.WRITE_PROJECT_FILE_PERMISSION,
              )
            else -> emptyList()
          }

        for (permission in projectAllowedPermissions) {
          if (settings.getPermissionState(permission) == PermissionState.STATE_APPROVED) {
            // The message also names the file type when the approved permission's types do not
            // include this file's type.
            return if (permission.fileTypes.contains(type))
              "You have already allowed ${operation.gerund} in the project, but not **outside** the project"
            else
              "You have already allowed ${operation.gerund} in the project, but not **outside** the project and for ${type.displayName}"
          }
        }
        // For a sensitive file outside the project, approval of either project write permission is
        // enough for the sensitive-specific message.
        if (operation == WRITE && type == SENSITIVE) {
          for (permission in
            listOf(
              SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION,
              SharedPermissions.WRITE_PROJECT_FILE_PERMISSION,
            )) {
            if (settings.getPermissionState(permission) == PermissionState.STATE_APPROVED) {
              return "You have already allowed ${operation.gerund} files in the project, but this file is **outside** the project and is **sensitive**"
            }
          }
        }
      }
    }
    return null
  }

  private fun createRationaleForEscalationOfFileType(settings: PermissionSettings): String? {
    // Kotlin requires the inner when to cover every FileType, so NORMAL, EXECUTABLE and SENSITIVE
    // are the only types. LIST, RENAME and any other operation produce an empty list.
    val filePermissionsInOtherFolders =
      when (operation) {
        FileOperation.READ -> listOf(SharedPermissions.READ_FILE_PERMISSION)
        FileOperation.DELETE -> listOf(SharedPermissions.DELETE_FILE_PERMISSION)
        WRITE ->
          when (type) {
            FileType.NORMAL -> listOf(SharedPermissions.WRITE_FILE_PERMISSION)
            EXECUTABLE ->
              listOf(
                SharedPermissions.WRITE_EXECUTABLE_FILE_PERMISSION,
                SharedPermissions.WRITE_FILE_PERMISSION,
              )
            SENSITIVE -> listOf(SharedPermissions.SENSITIVE_FILES_PERMISSION)
          }
        else -> emptyList()
      }
    // A match only counts when the folder state includes other folders but not this file; the
    // first match returns.
    for (permission in filePermissionsInOtherFolders) {
      val state = settings.getPermissionState(permission)
      if (state is FilePermissionState && state.included.isNotEmpty() && !state.isIncluded(file)) {
        return if (permission.fileTypes.contains(type))
          "You have already allowed ${operation.gerund} for ${type.displayName}, but not in this folder"
        else
          "You have already allowed ${operation.gerund}, but not in this folder and for ${type.displayName}"
      }
    }
    // Checks whether a permission for a less restricted type already includes this folder. DELETE
    // checks DELETE_FILE_PERMISSION again, but the loop above only matched when the file was
    // excluded from its folders, and this loop matches when it is included.
    val simplerTypesInThisFolder =
      when (operation) {
        FileOperation.READ -> emptyList()
        FileOperation.DELETE -> listOf(SharedPermissions.DELETE_FILE_PERMISSION)
        WRITE ->
          when (type) {
            EXECUTABLE -> listOf(SharedPermissions.WRITE_FILE_PERMISSION)
            SENSITIVE ->
              listOf(
                SharedPermissions.WRITE_FILE_PERMISSION,
                SharedPermissions.WRITE_EXECUTABLE_FILE_PERMISSION,
              )
            else -> emptyList()
          }
        else -> emptyList()
      }
    for (permission in simplerTypesInThisFolder) {
      val state = settings.getPermissionState(permission)
      if (state is FilePermissionState && state.isIncluded(file)) {
        // The message names the approved permission's file types. For example, a write to an
        // executable file in a folder already included under WRITE_FILE_PERMISSION reports that
        // permission's types against "executable".
        return "You have already allowed ${operation.gerund} **${permission.fileTypes.displayName()}** in this folder, but not **${type.displayName}**"
      }
    }
    // Outside the project, an approved WRITE_PROJECT_FILE_PERMISSION already makes the first
    // explanation return for executable writes. This branch therefore only produces its message
    // for files in the project.
    if (
      operation == WRITE &&
        type == FileType.EXECUTABLE &&
        settings.getPermissionState(SharedPermissions.WRITE_PROJECT_FILE_PERMISSION) ==
          PermissionState.STATE_APPROVED
    ) {
      return "You have already allowed writing files in the project, but not **executable** files"
    }

    // Likewise, the loop for sensitive files outside the project returns first, so this message
    // only appears for sensitive files in the project.
    if (
      operation == WRITE &&
        type == FileType.SENSITIVE &&
        (settings.getPermissionState(SharedPermissions.WRITE_PROJECT_FILE_PERMISSION) ==
          PermissionState.STATE_APPROVED ||
          settings.getPermissionState(SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION) ==
            PermissionState.STATE_APPROVED)
    ) {
      return "You have already allowed writing files in the project, but not **sensitive** files"
    }
    return null
  }

  private fun createRationaleForDeniedPermissions(
    settings: PermissionSettings,
    fileInProject: Boolean,
  ): String? {
    // The candidates depend on whether the file is in the project and, for writes, on the file
    // type. For a sensitive write, the sensitive-files permission is checked first and then the
    // broader write permissions.
    val deniedPermissions =
      if (fileInProject) {
        when (operation) {
          FileOperation.READ -> listOf(SharedPermissions.READ_PROJECT_FILE_PERMISSION)
          FileOperation.DELETE -> listOf(SharedPermissions.DELETE_PROJECT_FILE_PERMISSION)
          WRITE ->
            when (type) {
              FileType.NORMAL -> listOf(SharedPermissions.WRITE_PROJECT_FILE_PERMISSION)
              EXECUTABLE ->
                listOf(
                  SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION,
                  SharedPermissions.WRITE_PROJECT_FILE_PERMISSION,
                )
              SENSITIVE ->
                listOf(
                  SharedPermissions.SENSITIVE_FILES_PERMISSION,
                  SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION,
                  SharedPermissions.WRITE_PROJECT_FILE_PERMISSION,
                )
            }
          else -> emptyList()
        }
      } else {
        when (operation) {
          FileOperation.READ -> listOf(SharedPermissions.READ_FILE_PERMISSION)
          FileOperation.DELETE -> listOf(SharedPermissions.DELETE_FILE_PERMISSION)
          FileOperation.WRITE ->
            when (type) {
              FileType.NORMAL -> listOf(SharedPermissions.WRITE_FILE_PERMISSION)
              EXECUTABLE ->
                listOf(
                  SharedPermissions.WRITE_EXECUTABLE_FILE_PERMISSION,
                  SharedPermissions.WRITE_FILE_PERMISSION,
                )
              SENSITIVE ->
                listOf(
                  SharedPermissions.SENSITIVE_FILES_PERMISSION,
                  SharedPermissions.WRITE_EXECUTABLE_FILE_PERMISSION,
                  SharedPermissions.WRITE_FILE_PERMISSION,
                )
            }
          else -> emptyList()
        }
      }

    for (permission in deniedPermissions) {
      // A plain state counts only when it is a denial. A folder state counts only when it excludes
      // this file. Anything else moves on to the next candidate.
      settings.getPermissionState(permission).let { state ->
        if (state is SimplePermissionState) {
          if (state == PermissionState.STATE_DENIED)
            return "You have already denied ${operation.gerund} files in the project"
        } else if (state is FilePermissionState) {
          if (state.isExcluded(file)) {
            return "You have already denied ${operation.gerund} files in this folder"
          }
        }
      }
    }
    return null
  }

  /**
   * The factories classify the file when they build the request, so callers only supply the file
   * and the operation.
   */
  companion object {
    /** Create a read permission request for [file]. */
    fun requestRead(context: ToolContext, file: File): FilePermissionRequest =
      request(context, file, FileOperation.READ)

    /** Create a write permission request for [file]. */
    fun requestWrite(context: ToolContext, file: File): FilePermissionRequest =
      request(context, file, WRITE)

    fun request(
      context: ToolContext,
      file: File,
      operation: FileOperation,
    ): FilePermissionRequest {
      // The type comes from FileType.getFileType for this file and operation, which is the same
      // classification suggestFileTypes computes again later.
      return FilePermissionRequest(
        context = context,
        file = file,
        operation = operation,
        type = FileType.getFileType(file, operation),
      )
    }

    /**
     * Shortens a path to be relative to the project base when it lies under it. For example, base
     * /home/u/proj and path /home/u/proj/src/A.kt give src/A.kt.
     */
    fun getDisplayPath(context: ToolContext, file: File): String {
      val path = file.path
      context.project.basePath?.let { base ->
        if (path.startsWith(base) && path.length > base.length) {
          // Requiring a separator right after the base stops /home/u/project2/x from matching base
          // /home/u/proj. The length check above prevents an index error when the path equals the
          // base.
          if (path[base.length] == '/' || path[base.length] == '\\') {
            return path.substring(base.length + 1)
          }
        }
      }
      // When the base path is null or the file is outside it, the path falls back to FileUtil's
      // form relative to the user's home directory.
      return FileUtil.getLocationRelativeToUserHome(path)
    }
  }
}
