// Stand-ins for the Android IDE's AI chat types that tool responses carry.
package com.android.tools.idea.studiobot

class MimeType(val mimeType: String) {
  override fun toString() = mimeType

  companion object {
    val PNG = MimeType("image/png")
  }
}

/** Binary data sent with a tool response, such as an image. */
class Blob(val data: ByteArray, val mimeType: MimeType)

/** A change a tool made to a file. */
class FileChange(val path: String, val oldText: String?, val newText: String?)

sealed interface Content {
  class FunctionCallResponse(val name: String, val response: String, val status: Status) : Content {
    enum class Status {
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
      ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT,
      ERR_USER_REJECTED_PROPOSAL,
      BUILD_FINISHED_SUCCESSFULLY,
      BUILD_FINISHED_WITH_ERRORS,
      BUILD_FAILED,
      BUILD_INTERRUPTED,
      GRADLE_ERR_NO_MODULES,
      GRADLE_ERR_NOT_ANDROID,
      GRADLE_ERR_MODULE_NOT_FOUND,
      GRADLE_ERR_ARTIFACT_NOT_FOUND,
      GRADLE_ERR_VARIANT_NOT_FOUND,
      GRADLE_ERR_WRONG_ARTIFACT,
      GRADLE_ERR_MISSING_DATA,
      MALFORMATTED_TOOL_CALL,
    }
  }
}
