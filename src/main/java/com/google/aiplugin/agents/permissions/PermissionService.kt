/*
 * Stores permission states and turns them into decisions. PermissionSettings loads a properties
 * file once, keyed by permission id, and parses each value into the type of the permission's
 * default state. It rewrites the whole file on every change. PermissionService asks every
 * permission that a request names and combines their answers; getMissing narrows a request to the
 * parts the user must still answer, and updateState does a read-modify-write under the settings
 * lock.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

/** The stored state of each permission, kept in the project's `.idea/aiPermissions.properties`. */
class PermissionSettings(private val file: Path?) {
  /**
   * Read once at construction; with a null file, states live only in memory and are lost with the
   * object.
   */
  private val stored = Properties().apply { if (file != null && Files.exists(file)) Files.newBufferedReader(file).use { load(it) } }

  @Synchronized
  fun getPermissionState(permission: Permission): PermissionState {
    val value = stored.getProperty(permission.id) ?: return permission.defaultState
    // A stored name such as `DENIED` becomes a SimplePermissionState even for a permission whose
    // default is a list state, and a type-checking match such as McpPermission's then returns null
    // for it.
    PermissionDecision.values().firstOrNull { it.name == value }?.let { return SimplePermissionState(it) }
    // The type of the default state picks the parser, and a malformed stored value throws from
    // here instead of falling back to the default.
    return when (permission.defaultState) {
      is UrlPermissionState -> UrlPermissionState.fromSerializedString(value)
      is FilePermissionState -> FilePermissionState.fromSerializedString(value)
      else -> permission.defaultState
    }
  }

  @Synchronized
  fun setPermissionState(permission: Permission, state: PermissionState) {
    stored.setProperty(permission.id, state.toSerializedString())
    if (file != null) {
      // Creates `.idea` when it is missing; store then rewrites the whole file with every
      // property.
      Files.createDirectories(file.parent)
      Files.newBufferedWriter(file).use { stored.store(it, "Agent permissions") }
    }
  }
}

/** Decides permission requests from the stored [settings]. */
class PermissionService(project: Project) {
  val settings = PermissionSettings(project.basePath?.let { Path.of(it, ".idea", "aiPermissions.properties") })

  /** A denial from any associated permission wins over an approval; with no answer at all, the user is asked. */
  fun getDecision(context: ToolContext, request: PermissionRequest): PermissionDecision {
    // Null answers are dropped. For example, [APPROVED, DENIED] gives DENIED, while no answers at
    // all, or no associated permissions, give ASK.
    val decisions = request.associatedPermissions(context).mapNotNull { it.match(context, request, settings.getPermissionState(it)) }
    return when {
      PermissionDecision.DENIED in decisions -> PermissionDecision.DENIED
      PermissionDecision.APPROVED in decisions -> PermissionDecision.APPROVED
      else -> PermissionDecision.ASK
    }
  }

  /** The part of [request] that still needs the user's answer, or null when the stored states decide it. */
  fun getMissing(context: ToolContext, request: PermissionRequest): PermissionRequest? {
    if (request is CompositePermissionRequest) {
      // Each part is decided on its own, so a bundle of three with one undecided part comes back
      // as a bundle of that one part.
      val missing = request.requests.filter { getDecision(context, it) == PermissionDecision.ASK }
      return if (missing.isEmpty()) null else CompositePermissionRequest(missing)
    }
    return request.takeIf { getDecision(context, it) == PermissionDecision.ASK }
  }

  fun updateState(permission: Permission, update: (PermissionState) -> PermissionState) {
    // Holding the settings monitor, which is the same reentrant lock the @Synchronized methods
    // take, keeps two updates from interleaving and losing a change.
    synchronized(settings) { settings.setPermissionState(permission, update(settings.getPermissionState(permission))) }
  }

  companion object {
    fun getInstance(project: Project): PermissionService = project.service()
  }
}
