// Stand-in for the Android IDE's record of the visual-lint issues found in a preview's base configuration.
package com.android.tools.visuallint

class VisualLintBaseConfigIssues {
  val issues = mutableSetOf<String>()
}
