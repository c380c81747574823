/*
 * Models permission questions. A PermissionRequest names the Permissions that may decide it and
 * builds the options shown to the user. Each Permission reads its stored PermissionState and
 * answers with a PermissionDecision, or with null when it has no opinion. States turn into strings
 * for storage, and CompositePermissionRequest lets several requests be decided and asked together.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.ToolIcon
import com.google.aiplugin.agents.tools.ToolContext

/**
 * ASK means the stored states give no answer, and PermissionService then has the user decide.
 */
enum class PermissionDecision { APPROVED, DENIED, ASK }

/** Something a tool call asks permission for; the [Permission]s it names decide it. */
abstract class PermissionRequest {
  abstract fun displayName(): String

  abstract fun associatedPermissions(context: ToolContext): List<Permission>

  abstract fun getApprovalOptions(context: ToolContext): ApprovalOptions

  open fun createRequestRationale(context: ToolContext): String? = null

  /** What the user is shown when asked: each option's text with the action that runs when it is chosen. */
  class ApprovalOptions(
    val icon: ToolIcon?,
    val title: String,
    val question: String,
    val rationale: String?,
    val options: List<Pair<String, () -> PermissionDecision>>,
  )
}

/** A bundle of requests that are asked together. */
class CompositePermissionRequest(val requests: List<PermissionRequest>) : PermissionRequest() {
  override fun displayName() = requests.joinToString("\n") { it.displayName() }

  /**
   * distinct makes a permission named by several parts appear, and be matched, only once.
   */
  override fun associatedPermissions(context: ToolContext) = requests.flatMap { it.associatedPermissions(context) }.distinct()

  /**
   * Only the first request's options are shown, so choosing an option runs only that request's
   * action. An empty request list throws NoSuchElementException here.
   */
  override fun getApprovalOptions(context: ToolContext) = requests.first().getApprovalOptions(context)

  /**
   * The first rationale that isn't null stands for the whole bundle.
   */
  override fun createRequestRationale(context: ToolContext) = requests.firstNotNullOfOrNull { it.createRequestRationale(context) }
}

/** A kind of permission the user can grant or deny; its [PermissionState] is stored in the [PermissionSettings]. */
abstract class Permission(val id: String, val displayName: String, val hint: String, val icon: ToolIcon) {
  /** The decision of this permission in [state] for [request], or null when it has no opinion. */
  open fun match(context: ToolContext, request: PermissionRequest, state: PermissionState): PermissionDecision? = null

  /**
   * A permission with nothing stored asks about everything unless a subclass overrides this.
   */
  open val defaultState: PermissionState
    get() = PermissionState.STATE_ASK
}

abstract class PermissionState {
  abstract fun toSerializedString(): String

  companion object {
    val STATE_APPROVED = SimplePermissionState(PermissionDecision.APPROVED)
    val STATE_DENIED = SimplePermissionState(PermissionDecision.DENIED)
    val STATE_ASK = SimplePermissionState(PermissionDecision.ASK)
  }
}

/** One decision for everything the permission covers. */
data class SimplePermissionState(val decision: PermissionDecision) : PermissionState() {
  /**
   * Stored as the bare enum name, which PermissionSettings checks for before it tries any other
   * format.
   */
  override fun toSerializedString() = decision.name
}
