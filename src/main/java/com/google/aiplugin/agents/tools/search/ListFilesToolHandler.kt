/*
 * Lists the direct children of one directory for an agent, after a chain of checks and a
 * permission step. handle wraps tryHandle so that a cancellation while a permission prompt is open
 * leaves the published state as Rejected. tryHandle first runs the existence, scope, type and
 * exclusion checks in one read action, recording the resolved directory and whether it lies
 * outside the project. It then requests permission and mirrors each approval status into the state
 * flow. Finally it lists children in a second read action, dropping excluded ones, and returns
 * them as JSON or an empty message.
 */
package com.google.aiplugin.agents.tools.search

import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.AiExcludeService.ExclusionStatus
import com.google.aiplugin.agents.DefaultToolStateWithApproval
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE
import com.google.aiplugin.agents.Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE
import com.google.aiplugin.agents.Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND
import com.google.aiplugin.agents.Response.ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT
import com.google.aiplugin.agents.Response.ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL
import com.google.aiplugin.agents.Response.ToolExecutionStatus.OK
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.getAndWaitForPermission
import com.google.aiplugin.agents.permissions.FilePermission
import com.google.aiplugin.agents.permissions.FilePermissionRequest
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.psi.search.GlobalSearchScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.annotations.VisibleForTesting
import java.io.File
import java.util.concurrent.CancellationException

class ListFilesToolHandler(
  val context: ToolContext,
  private val fileSystem: VirtualFileSystem,
  val args: ListFilesToolArgs,
  override val approvalProvider: SettableApprovalProvider? = context.userApprovalProvider as? SettableApprovalProvider,
) : ToolHandlerWithApproval {
  /**
   * Writable and visible for tests; other code should read state, the read-only view of it.
   */
  @VisibleForTesting
  val _state = MutableStateFlow(DefaultToolStateWithApproval())
  override val state: StateFlow<DefaultToolStateWithApproval> = _state.asStateFlow()

  override suspend fun handle(): Response {
    try {
      return tryHandle()
    } catch (e: CancellationException) {
      // Only a pending AskForPermission is turned into Rejected, so observers of state do not keep
      // showing an open prompt for a cancelled call. The exception is always rethrown, so
      // cancellation still propagates.
      val lastState = _state.value
      if (lastState.approvalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission) {
        _state.value = lastState.copy(approvalStatus = UserApprovalProvider.ApprovalStatus.Rejected)
      }
      throw e
    }
  }

  private suspend fun tryHandle(): Response {
    val aiExcludeService = AiExcludeService.getInstance(context.project)
    // Both variables are written inside the first read action and read after it. That action
    // returns null only after assigning dir, which is what makes dir!! below hold.
    var dir: VirtualFile? = null
    var outsideProject = false
    // Yields an error response, or null when the directory may be listed.
    val errorResponse = runReadAction {
      val project = context.project
      try {
        val targetDir = fileSystem.findFileByPath(args.absolutePath)
          ?: return@runReadAction Response(
            error = "directory not found",
            executionStatus = ERR_FILE_NOT_FOUND,
          )
        dir = targetDir
        // The project-scope check runs only when the permission model is off. With it on,
        // directories outside the project proceed to the permission request instead.
        if (!StudioBotFlags.getInstance().isPermissionModelEnabled &&
          !GlobalSearchScope.allScope(project).contains(targetDir)
        ) {
          return@runReadAction Response(
            error = "directory not in project",
            executionStatus = ERR_FILE_NOT_IN_PROJECT,
          )
        }
        // A missing VFS entry and an entry whose exists() is false both give the same not-found
        // status.
        if (!targetDir.exists()) {
          return@runReadAction Response(error = "directory not found", executionStatus = ERR_FILE_NOT_FOUND)
        }
        if (!targetDir.isDirectory) {
          // Unlike the other errors, this response sets no execution status.
          return@runReadAction Response(error = "$targetDir is not a directory")
        }
        when (aiExcludeService.getExclusionStatus(targetDir)) {
          ExclusionStatus.NOT_IN_PROJECT_OR_VCS -> {
            // With the permission model on, a directory outside the project and VCS roots is let
            // through but flagged, and that flag later disables the per-child exclusion check.
            if (StudioBotFlags.getInstance().isPermissionModelEnabled) {
              outsideProject = true
            } else {
              return@runReadAction Response(
                error = "directory not in project or vcs roots",
                executionStatus = ERR_FILE_NOT_IN_PROJECT,
              )
            }
          }

          ExclusionStatus.EXCLUDED_BY_AIEXCLUDE ->
            return@runReadAction Response(
              error = "directory blocked by aiexclude",
              executionStatus = ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
            )

          ExclusionStatus.EXCLUDED_BY_GITIGNORE ->
            return@runReadAction Response(
              error = "directory blocked by gitignore",
              executionStatus = ERR_FILE_BLOCKED_BY_GIT_IGNORE,
            )

          ExclusionStatus.ALLOWED -> {}
        }
        // null means every check passed.
        null
      } catch (e: Exception) {
        // Any exception from the checks becomes a generic error response carrying its message
        // instead of escaping the read action.
        Response(error = "Error listing directory: ${e.message}")
      }
    }
    if (errorResponse != null) {
      return errorResponse
    }

    // The request names the raw argument path, not the resolved VirtualFile.
    val request =
      FilePermissionRequest.request(
        context,
        File(args.absolutePath),
        FilePermission.FileOperation.LIST,
      )
    // Each status reported while waiting replaces the state, which is how an AskForPermission
    // status becomes visible to handle on cancellation.
    val approvalDecision =
      context.getAndWaitForPermission(
        request,
      ) {
        _state.value = DefaultToolStateWithApproval(it)
      }
    // Any decision other than Rejected is treated as approval.
    return if (approvalDecision != UserApprovalProvider.ApprovalStatus.Rejected) {
      var anyExcluded = false
      runReadAction {
          // getChildren keeps only children for which this filter returns true, so the listing is
          // one level deep. anyExcluded records whether the filter dropped anything.
          VfsUtil.getChildren(dir!!) {
            // If we ignored VCS exclusions above, don't perform this check.
            val excluded = !outsideProject && aiExcludeService.isFileExcluded(it)
            if (excluded) {
              anyExcluded = true
            }
            !excluded
          }
        }
        .let {
          // An empty result counts as an error only when exclusions hid something. A directory
          // whose three files are all aiexcluded gets the blocked message, while a truly empty one
          // gets OK.
          if (it.isEmpty()) {
            if (anyExcluded) {
              Response(
                error = "directory is empty, and some files were blocked by gitignore or aiexclude rules"
              )
            } else {
              Response("directory is empty", executionStatus = OK)
            }
          } else {
            Response(it.toJson(), executionStatus = OK)
          }
        }
    } else {
      Response(error = "User rejected the proposed file read.", executionStatus = ERR_USER_REJECTED_PROPOSAL)
    }
  }
}
