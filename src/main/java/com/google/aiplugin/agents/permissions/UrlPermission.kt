/*
 * Decides URL-read permissions and builds the prompt for requests that no stored rule settles.
 * match answers from the stored UrlPermissionState only when it yields APPROVED or DENIED.
 * UrlPermissionRequest's options either decide once or rewrite the shared READ_URL_PERMISSION
 * state through context.permissions.updateState before returning their decision.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.ToolIcon
import com.google.aiplugin.agents.tools.ToolContext
import java.net.MalformedURLException
import java.net.URL

open class UrlPermission(id: String, displayName: String, hint: String = "", icon: ToolIcon = BasicToolIcon.WEB) : Permission(id, displayName, hint, icon) {
  /**
   * A null result means no stored answer, and it covers foreign request or state types as well as
   * ASK.
   */
  override fun match(context: ToolContext, request: PermissionRequest, state: PermissionState): PermissionDecision? {
    if (request is UrlPermissionRequest && state is UrlPermissionState) {
      val decision = state.getDecision(request.url)
      if (decision != PermissionDecision.ASK) {
        return decision
      }
    }
    return null
  }

  fun request(url: String): UrlPermissionRequest {
    return UrlPermissionRequest(url)
  }

  /**
   * Empty lists make getDecision return ASK for every URL.
   */
  override val defaultState: UrlPermissionState = UrlPermissionState()

  class UrlPermissionRequest(val url: String) : PermissionRequest() {
    override fun displayName(): String {
      return "The agent wants permission to read URL $url"
    }

    override fun associatedPermissions(context: ToolContext): List<Permission> {
      return listOf(SharedPermissions.READ_URL_PERMISSION)
    }

    override fun getApprovalOptions(context: ToolContext): ApprovalOptions {
      val permission = SharedPermissions.READ_URL_PERMISSION
      // A malformed URL leaves parsed null, which hides the per-domain option and makes the
      // question show the raw string.
      var parsed: URL?
      try {
        parsed = URL(url)
      }
      catch (e: MalformedURLException) {
        parsed = null
      }
      val domain = parsed?.host
      return ApprovalOptions(
        BasicToolIcon.WEB,
        displayName(),
        "Allow accessing ${parsed ?: url}?",
        createRequestRationale(context),
        listOfNotNull(
          "Accept" to {
            // Accept and Reject settle only this request and leave the stored state unchanged.
            PermissionDecision.APPROVED
          },
          "Reject" to {
            PermissionDecision.DENIED
          },
          if(domain != null) {
            "Always allow $domain" to {
              context.permissions.updateState(permission) {
                state ->
                val domainUrl = "${parsed?.protocol}://$domain${parsed?.port?.takeIf { it != -1 }?.let { ":$it" }.orEmpty()}"
                when (state) {
                  is UrlPermissionState -> {
                    // Drops "*" from both lists, adds the domain to included and removes
                    // exclusions equal to or below the domain.
                    state.copy(
                      state.included.filter { it != "*" }.plus(domainUrl),
                      state.excluded.filter { it != "*" && !UrlPermissionState.urlMatches(domainUrl, it) }
                    )
                  }
                  else -> UrlPermissionState(listOf(domainUrl))
                }
              }
              PermissionDecision.APPROVED
            }
          } else {
            null
          },
          "Allow all URLs" to {
            context.permissions.updateState(permission) {
                state ->
              when (state) {
                is UrlPermissionState -> {
                  // Only the "*" inclusion remains, so every URL resolves to APPROVED; the "Never
                  // allow" option below makes every URL DENIED instead.
                  state.copy(listOf("*"), emptyList())
                }
                else -> UrlPermissionState(listOf("*"))
              }
            }
            PermissionDecision.APPROVED
          },
          "Never allow accessing URLs" to {
            context.permissions.updateState(permission) {
                state ->
              when (state) {
                is UrlPermissionState -> {
                  state.copy(emptyList(), listOf("*"))
                }
                else -> UrlPermissionState(excluded = listOf("*"))
              }
            }
            PermissionDecision.DENIED
          }
        )
      )
    }

    override fun createRequestRationale(context: ToolContext): String? {
      val config = context.permissions.settings.getPermissionState(SharedPermissions.READ_URL_PERMISSION)
      if (config is UrlPermissionState) {
        val subUrl =
          config.included.find { e -> UrlPermissionState.urlMatches(url, e) }
        if (subUrl != null) {
          return "You've already approved $subUrl, but this URL is not covered by that approval."
        }
      }
      return null
    }
  }
}
