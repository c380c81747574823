package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.FileChange

/**
 * Every field has a default, so callers set only what applies. executionStatus stays
 * UNKNOWN_RESPONSE_STATUS unless given. The MCP handler sets OK only on success and leaves its
 * rejection and error responses at the default.
 */
data class Response(
  val status: String? = null,
  val error: String? = null,
  val blob: Blob? = null,
  val fileChanges: List<FileChange> = emptyList(),
  val executionStatus: ToolExecutionStatus = ToolExecutionStatus.UNKNOWN_RESPONSE_STATUS
) {
  enum class ToolExecutionStatus {
    UNKNOWN_RESPONSE_STATUS,
    OK,
    ERROR_OCCURRED,
    ERR_FILE_NOT_FOUND,
    ERR_FILE_INACCESSIBLE,
    ERR_FILE_NOT_IN_PROJECT,
    ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
    ERR_FILE_BLOCKED_BY_GIT_IGNORE,
    ERR_FILE_IS_DIRECTORY,
    ERR_IO_EXECPTION,
    ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE,
    /**
     * Kept so existing references still compile. Writing text identical to the current file is to
     * be reported as OK.
     */
    @Deprecated(message = "Don't use this, just report status OK")
    ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT,
    ERR_USER_REJECTED_PROPOSAL,
    BUILD_FINISHED_SUCCESSFULLY,
    BUILD_FINISHED_WITH_ERRORS,
    BUILD_FAILED,
    BUILD_INTERRUPTED,
    // When tool call is missing a module.
    GRADLE_ERR_NO_MODULES,
    // When tool call module is not an Android module.
    GRADLE_ERR_NOT_ANDROID,
    // When given module is not found in the project.
    GRADLE_ERR_MODULE_NOT_FOUND,
    // When any artifact is not found.
    GRADLE_ERR_ARTIFACT_NOT_FOUND,
    // When variant is not found for given module
    GRADLE_ERR_VARIANT_NOT_FOUND,
    // When agent supposed to compile wrong artifacts
    GRADLE_ERR_WRONG_ARTIFACT,
    // When requested data isn't available
    GRADLE_ERR_MISSING_DATA,
    MALFORMATTED_TOOL_CALL,
  }
}
