// Stand-in for the IDE's icon set: placeholder images (one solid shape each) for the icons the plug-in shows.
package com.intellij.icons

import javax.swing.Icon
import javax.swing.ImageIcon

object AllIcons {
  private fun load(name: String): Icon = ImageIcon(AllIcons::class.java.getResource("/com/intellij/icons/$name.png"))

  object General {
    val GreenCheckmark = load("greenCheckmark")
    val BalloonWarning = load("balloonWarning")
    val BalloonError = load("balloonError")
    val ArrowRight = load("arrowRight")
  }

  object Actions {
    val ListChanges = load("listChanges")
    val PreviousOccurence = load("previousOccurence")
    val NextOccurence = load("nextOccurence")
  }

  object Debugger {
    val Db_muted_disabled_breakpoint = load("mutedBreakpoint")
  }
}
