/*
 * Helpers on ToolContext and Tool for the agent. They work out whether a tool call is permitted,
 * wait for the user when it is not yet decided, write a tool's textual description for prompts,
 * and map tool execution statuses to function call response statuses. getAndWaitForPermission uses
 * getPermissionApproval when the permission model flag is on, reports each status through its
 * updateState callback, and suspends on the user approval provider only while no decision exists.
 * describe reads the tool's annotations through getToolDescription, getToolArguments and
 * getToolResult, then builds a single trimmed string.
 */
package com.google.aiplugin.agents

import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.Content.FunctionCallResponse
import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.permissions.PermissionRequest
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolResult
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus.AskForPermission
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus.AutoApproved
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus.Decision
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus.ManuallyApproved
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus.Rejected
import com.google.aiplugin.agents.tools.argKlass
import com.google.aiplugin.agents.tools.toPromptFunctionParamType
import com.intellij.openapi.application.runReadAction
import kotlin.reflect.KParameter
import kotlin.reflect.full.primaryConstructor

/**
 * Get the approval status of the tool request from the permissions service.
 *
 * The tool will be automatically approved if the permission request is null.
 * Otherwise the permission decision is mapped to an approval status; if the user has to be asked, the missing permissions,
 * the approval options and the rationale are included.
 */
fun ToolContext.getPermissionApproval(request: PermissionRequest?): ApprovalStatus {
  // A null request means the call needs no permission, so the permissions service is never
  // consulted.
  if (request == null) {
    return AutoApproved
  }
  // A stored APPROVED decision maps to ManuallyApproved rather than AutoApproved, keeping it apart
  // from calls that needed no permission at all.
  return when (runReadAction { permissions.getDecision(this, request) }) {
    PermissionDecision.APPROVED -> ManuallyApproved
    // A stored denial rejects the call at once, without asking the user.
    PermissionDecision.DENIED -> Rejected
    // ASK is the only decision that leads to asking the user, and its details travel with the
    // returned status.
    PermissionDecision.ASK -> {
      // These details are gathered only for ASK, since only AskForPermission carries them. Each
      // one is read in its own read action.
      val missingPermissions = runReadAction { permissions.getMissing(this, request) }
      val options = runReadAction { request.getApprovalOptions(this) }
      val rationale = runReadAction { request.createRequestRationale(this) }
      // This status is not a Decision, so getAndWaitForPermission goes on to wait for the user.
      AskForPermission(missingPermissions, options, rationale)
    }
  }
}

/**
 * Waits for the user to make an approval decision on the tool call.
 *
 * If the initial approval status is not already a decision, the user approval provider is asked to wait for one;
 * without a provider or decision the call is automatically approved.
 *
 * @param alreadyEnforced Whether the request is already enforced; only consulted when the permission model is disabled.
 * @param updateState Called with the initial approval status and with the final decision.
 * @return The approval decision from the user.
 */
suspend fun ToolContext.getAndWaitForPermission(
  request: PermissionRequest, alreadyEnforced: Boolean = false, updateState: (ApprovalStatus) -> Unit
): ApprovalStatus {
  // With the permission model enabled, alreadyEnforced is ignored and the permissions service
  // decides.
  val initialApprovalStatus = if (StudioBotFlags.getInstance().isPermissionModelEnabled) {
    // With the flag on, a request with a stored DENIED decision yields Rejected here whatever
    // alreadyEnforced says.
    getPermissionApproval(request)
  } else if (alreadyEnforced) {
    // With the flag off and alreadyEnforced true, the provider is not asked for an initial status.
    AutoApproved
  } else {
    // Without a user approval provider there is nobody to ask, so the call is auto-approved.
    userApprovalProvider?.getApprovalStatus() ?: AutoApproved
  }

  // The initial status is reported before any waiting, so the UI can show a pending request.
  updateState(initialApprovalStatus)

  // The status type decides whether to wait. A Decision is returned as it is, and every other
  // status goes to the provider.
  return if (initialApprovalStatus is Decision) {
    // On this path updateState receives the same Decision twice. Callers must tolerate a repeated
    // identical status.
    updateState(initialApprovalStatus)
    // This branch returns without touching the user approval provider, so nothing suspends.
    initialApprovalStatus
  } else {
    // Non-decision statuses such as AskForPermission suspend here until the provider returns a
    // decision. Without a provider the call is auto-approved.
    val result = userApprovalProvider?.waitForApprovalDecision() ?: AutoApproved
    // updateState always receives the final status, so state kept by the caller ends on what this
    // function returns.
    updateState(result)
    result
  }
}

/**
 * Returns a textual description of the tool containing the requested information from its annotation and function declaration.
 *
 * @param brief If true, only the tool description summary will be rendered.
 * @param includeName If true, the name of the tool will be included.
 * @param includeDescription If true, the tool's description will be included if present.
 * @param includeInstructions If true, instructions for the LLM agent on how to use the tool will be included.
 * @param includeArguments If true, the tool's arguments are included.
 * @param includeReturnValue If true, the result descripton will be included.
 * @param includeExamples If true, a list (or single) example of how to use the tool will be included.
 */
fun Tool<*>.describe(
  brief: Boolean = false,
  includeName: Boolean = false,
  includeDescription: Boolean = !brief,
  includeInstructions: Boolean = !brief,
  includeArguments: Boolean = !brief,
  includeReturnValue: Boolean = !brief,
  includeExamples: Boolean = !brief
): String {
  // Sections are appended in a fixed order: name, summary, description, instructions, arguments,
  // return value, examples. Each optional section starts with a blank line.
  val output = buildString {
    // With includeName, the name and the summary share the first line, as "<name>: <summary>".
    if (includeName) {
      append("${name}: ")
    }
    // This throws when @ToolDescription is missing, even for a brief description, because the
    // summary is always needed.
    val toolDescription = getToolDescription()
    // Called as describe(brief = true) with no other flags, describe returns only this summary,
    // trimmed.
    val summary: String = toolDescription.summary
    val description: String = toolDescription.description
    val instructions: String = toolDescription.instructions
    // The summary is always emitted. The brief flag only changes the defaults of the other include
    // flags.
    append(summary).append('\n')
    // Blank text counts as absent, so a description made only of spaces adds no section.
    if (includeDescription && description.isNotBlank()) {
      append('\n')
      append(description).append('\n')
    }
    // Instructions come after the description, with their own blank line before them. A blank
    // value is skipped, as the description is.
    if (includeInstructions && instructions.isNotBlank()) {
      append('\n')
      append(instructions).append('\n')
    }
    if (includeArguments) {
      val toolArguments: Map<KParameter, ToolArgument>? = getToolArguments()
      // getToolArguments() already throws on a missing @ToolArgument, so null here only means
      // there is no primary constructor.
      if (toolArguments != null) {
        // Tools whose arguments take no parameters get no "Arguments:" header at all.
        argKlass.primaryConstructor?.parameters?.takeIf { it.isNotEmpty() }?.let { params ->
          append("\nArguments:").append('\n')
          // Iterating the constructor's parameters instead of the map keeps declaration order, and
          // it throws for a parameter that has no entry in the map.
          params.forEach { param ->
            val argument = toolArguments[param]
              ?: throw IllegalStateException("Missing @ToolArgument annotation on parameter ${param.name} in tool $name")
            // Each argument renders as "* <name> (<type>): <description>", with one line per
            // constructor parameter in declaration order.
            append("* " + param.name + " (" + param.type.toPromptFunctionParamType().name + "): " + argument.description).append('\n')
          }
        }
      }
    }
    // The return value text comes from getToolResult, not from the description annotation.
    if (includeReturnValue) {
      // When getToolResult gives null, the Returns section is left out entirely.
      val result: ToolResult? = getToolResult()
      if (result != null) {
        append("\nReturns:").append('\n')
        append(result.description).append('\n')
      }
    }
    if (includeExamples) {
      // Examples come from the same @ToolDescription as the summary, in their declared order.
      val examples = toolDescription.examples
      if (examples.isNotEmpty()) {
        // More than one example gets a bulleted "Examples:" list, while a single one is rendered
        // under "Example:".
        if (examples.size > 1) {
          // Two examples give "Examples:" followed by "* first" and "* second", one per line.
          append("\nExamples:").append('\n')
          examples.forEach {
            append("* " + it).append('\n')
          }
        } else {
          append("\nExample:\n* ${examples[0]}").append('\n')
        }
      }
    }
  }
  // Trimming drops the trailing newline left by the last section, plus any leading or trailing
  // whitespace in the summary.
  return output.trim()
}

/**
 * The when expression has no else branch, so adding a ToolExecutionStatus constant breaks
 * compilation until it is mapped here.
 */
internal fun Response.ToolExecutionStatus.toFunctionCallResponseStatus(): FunctionCallResponse.Status {
  // Each ToolExecutionStatus constant maps to the FunctionCallResponse status of the same name, so
  // the status sent with a function call response mirrors the tool's own status one to one.
  return when (this) {
    Response.ToolExecutionStatus.UNKNOWN_RESPONSE_STATUS -> FunctionCallResponse.Status.UNKNOWN_RESPONSE_STATUS
    Response.ToolExecutionStatus.OK -> FunctionCallResponse.Status.OK
    Response.ToolExecutionStatus.ERROR_OCCURRED -> FunctionCallResponse.Status.ERROR_OCCURRED
    Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND -> FunctionCallResponse.Status.ERR_FILE_NOT_FOUND
    Response.ToolExecutionStatus.ERR_FILE_INACCESSIBLE -> FunctionCallResponse.Status.ERR_FILE_INACCESSIBLE
    Response.ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT -> FunctionCallResponse.Status.ERR_FILE_NOT_IN_PROJECT
    Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE -> FunctionCallResponse.Status.ERR_FILE_BLOCKED_BY_AI_EXCLUDE
    Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE -> FunctionCallResponse.Status.ERR_FILE_BLOCKED_BY_GIT_IGNORE
    Response.ToolExecutionStatus.ERR_FILE_IS_DIRECTORY -> FunctionCallResponse.Status.ERR_FILE_IS_DIRECTORY
    Response.ToolExecutionStatus.ERR_IO_EXECPTION -> FunctionCallResponse.Status.ERR_IO_EXECPTION
    Response.ToolExecutionStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE ->
      FunctionCallResponse.Status.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE
    Response.ToolExecutionStatus.ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT -> FunctionCallResponse.Status.ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT
    Response.ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL -> FunctionCallResponse.Status.ERR_USER_REJECTED_PROPOSAL
    Response.ToolExecutionStatus.BUILD_FINISHED_SUCCESSFULLY -> FunctionCallResponse.Status.BUILD_FINISHED_SUCCESSFULLY
    Response.ToolExecutionStatus.BUILD_FINISHED_WITH_ERRORS -> FunctionCallResponse.Status.BUILD_FINISHED_WITH_ERRORS
    Response.ToolExecutionStatus.BUILD_FAILED -> FunctionCallResponse.Status.BUILD_FAILED
    Response.ToolExecutionStatus.BUILD_INTERRUPTED -> FunctionCallResponse.Status.BUILD_INTERRUPTED
    Response.ToolExecutionStatus.GRADLE_ERR_NO_MODULES -> FunctionCallResponse.Status.GRADLE_ERR_NO_MODULES
    Response.ToolExecutionStatus.GRADLE_ERR_NOT_ANDROID -> FunctionCallResponse.Status.GRADLE_ERR_NOT_ANDROID
    Response.ToolExecutionStatus.GRADLE_ERR_MODULE_NOT_FOUND -> FunctionCallResponse.Status.GRADLE_ERR_MODULE_NOT_FOUND
    Response.ToolExecutionStatus.GRADLE_ERR_ARTIFACT_NOT_FOUND -> FunctionCallResponse.Status.GRADLE_ERR_ARTIFACT_NOT_FOUND
    Response.ToolExecutionStatus.GRADLE_ERR_VARIANT_NOT_FOUND -> FunctionCallResponse.Status.GRADLE_ERR_VARIANT_NOT_FOUND
    Response.ToolExecutionStatus.GRADLE_ERR_WRONG_ARTIFACT -> FunctionCallResponse.Status.GRADLE_ERR_WRONG_ARTIFACT
    Response.ToolExecutionStatus.GRADLE_ERR_MISSING_DATA -> FunctionCallResponse.Status.GRADLE_ERR_MISSING_DATA
    // A malformed tool call keeps its own status and is not merged into ERROR_OCCURRED.
    Response.ToolExecutionStatus.MALFORMATTED_TOOL_CALL -> FunctionCallResponse.Status.MALFORMATTED_TOOL_CALL
  }
}
