/*
 * Holds URL rules as included and excluded prefix lists and resolves a URL to APPROVED, DENIED or
 * ASK from the most specific match on each side, with "*" matching everything. The lists serialize
 * with one space between entries and two spaces between the lists.
 */
package com.google.aiplugin.agents.permissions

import com.intellij.openapi.util.io.FileUtil

data class UrlPermissionState(
  val included: List<String> = emptyList(),
  val excluded: List<String> = emptyList()
) : PermissionState() {
  override fun toString(): String {
    return "included=$included, excluded=$excluded"
  }

  override fun toSerializedString(): String {
    return included.joinToString(" ") + "  " + excluded.joinToString(" ")
  }

  fun isIncluded(url: String): Boolean {
    return getDecision(url) == PermissionDecision.APPROVED
  }

  fun isExcluded(url: String): Boolean {
    return getDecision(url) == PermissionDecision.DENIED
  }

  fun getDecision(url: String): PermissionDecision {
    var bestIncluded: String? = null
    var bestExcluded: String? = null
    // Keeps the deepest matching root: a later root replaces the best only if it extends it.
    // isAncestor is non-strict, so a root equal to the URL also matches.
    for (root in included) {
      if (root == "*") {
        bestIncluded = root
        break
      } else if (FileUtil.isAncestor(root, url, false)) {
        bestIncluded = if (bestIncluded == null || urlMatches(bestIncluded, root)) root else bestIncluded
      }
    }
    for (root in excluded) {
      if (root == "*") {
        bestExcluded = root
        break
      } else if (FileUtil.isAncestor(root, url, false)) {
        bestExcluded = if (bestExcluded == null || urlMatches(bestExcluded, root)) root else bestExcluded
      }
    }

    if (bestIncluded == null && bestExcluded == null) {
      return PermissionDecision.ASK
    } else if (bestIncluded != null && bestExcluded != null) {
      if (bestIncluded == bestExcluded) {
        return PermissionDecision.DENIED
      } else if (urlMatches(bestIncluded, bestExcluded)) {
        return PermissionDecision.DENIED
      } else if (urlMatches(bestExcluded, bestIncluded)) {
        return PermissionDecision.APPROVED
      } else {
        return PermissionDecision.DENIED
      }
    } else {
      return if (bestIncluded != null) PermissionDecision.APPROVED else PermissionDecision.DENIED
    }
  }

  companion object {
    fun fromSerializedString(s: String): UrlPermissionState {
      // "a b  " gives sep 3, so included is [a, b] and excluded is empty; entries must contain no
      // spaces.
      val sep = s.indexOf("  ")
      val included = if (sep == 0) emptyList() else s.substring(0, sep).split(" ")
      val excluded = if (sep == s.length - 2) emptyList() else s.substring(sep + 2).split(" ")
      return UrlPermissionState(included, excluded)
    }

    fun urlMatches(baseUrl: String, url: String): Boolean {
      return url == baseUrl || (url.startsWith(baseUrl) && (url[baseUrl.length] == '/' || url[baseUrl.length] == '&'))
    }
  }
}
