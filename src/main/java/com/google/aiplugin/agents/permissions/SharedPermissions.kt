/*
 * Creates the shared Permission objects that tools ask for. Each pairs an id, which is also the
 * key its state is stored under, with a label, the file operations it grants and the file types it
 * reaches. The ProjectFilePermission and FilePermission groups repeat the same pairs of operations
 * and file types, and ALL_FILE_PERMISSIONS gathers all nine file permissions in one list.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.permissions.FilePermission.FileOperation
import com.google.aiplugin.agents.permissions.FilePermission.FileOperations
import com.google.aiplugin.agents.permissions.FilePermission.FileTypes

/** The permissions the agent's tools ask for, from the narrowest to the widest of each kind. */
object SharedPermissions {
  /**
   * The ids are keys in the stored properties, so renaming one drops the state the user has
   * already granted.
   */
  val READ_PROJECT_FILE_PERMISSION =
    ProjectFilePermission("project.files.read", "Read and list files in the project", FileOperations.READ_AND_LIST, FileTypes.NON_SENSITIVE)
  /**
   * Shares the write operation with the executable variant below but reaches FileTypes.NORMAL
   * instead of NON_SENSITIVE.
   */
  val WRITE_PROJECT_FILE_PERMISSION =
    ProjectFilePermission("project.files.write", "Write files in the project", FileOperations(FileOperation.WRITE), FileTypes.NORMAL)
  val WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION =
    ProjectFilePermission("project.files.write.executable", "Write executable files in the project", FileOperations(FileOperation.WRITE), FileTypes.NON_SENSITIVE)
  val DELETE_PROJECT_FILE_PERMISSION =
    ProjectFilePermission("project.files.delete", "Delete and rename files in the project", FileOperations.DELETE_AND_RENAME, FileTypes.NON_SENSITIVE)

  val READ_FILE_PERMISSION = FilePermission("files.read", "Read and list files", FileOperations.READ_AND_LIST, FileTypes.NON_SENSITIVE)
  val WRITE_FILE_PERMISSION = FilePermission("files.write", "Write files", FileOperations(FileOperation.WRITE), FileTypes.NORMAL)
  val WRITE_EXECUTABLE_FILE_PERMISSION =
    FilePermission("files.write.executable", "Write executable files", FileOperations(FileOperation.WRITE), FileTypes.NON_SENSITIVE)
  val DELETE_FILE_PERMISSION = FilePermission("files.delete", "Delete and rename files", FileOperations.DELETE_AND_RENAME, FileTypes.NON_SENSITIVE)
  /**
   * The only permission that pairs FileOperations.ALL with FileTypes.ALL.
   */
  val SENSITIVE_FILES_PERMISSION = FilePermission("files.sensitive", "Access sensitive files", FileOperations.ALL, FileTypes.ALL)

  val ALL_FILE_PERMISSIONS: List<Permission> = listOf(
    READ_PROJECT_FILE_PERMISSION,
    WRITE_PROJECT_FILE_PERMISSION,
    WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION,
    DELETE_PROJECT_FILE_PERMISSION,
    READ_FILE_PERMISSION,
    WRITE_FILE_PERMISSION,
    WRITE_EXECUTABLE_FILE_PERMISSION,
    DELETE_FILE_PERMISSION,
    SENSITIVE_FILES_PERMISSION,
  )

  /**
   * Kept out of ALL_FILE_PERMISSIONS, since it is a UrlPermission and not a file permission.
   */
  val READ_URL_PERMISSION = UrlPermission("urls.read", "Read URLs")
}
