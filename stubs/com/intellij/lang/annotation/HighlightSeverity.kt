// Stand-in for the IDE's highlight severities.
package com.intellij.lang.annotation

class HighlightSeverity(val name: String, val myVal: Int) : Comparable<HighlightSeverity> {
  val displayName: String
    get() = name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }

  override fun compareTo(other: HighlightSeverity) = myVal.compareTo(other.myVal)

  override fun toString() = name

  /**
   * Only four severities are defined here; the IDE's class also has others, such as
   * TEXT_ATTRIBUTES and GENERIC_SERVER_ERROR_OR_WARNING.
   */
  companion object {
    @JvmField val INFORMATION = HighlightSeverity("INFORMATION", 10)
    @JvmField val WEAK_WARNING = HighlightSeverity("WEAK_WARNING", 200)
    @JvmField val WARNING = HighlightSeverity("WARNING", 300)
    @JvmField val ERROR = HighlightSeverity("ERROR", 400)
  }
}
