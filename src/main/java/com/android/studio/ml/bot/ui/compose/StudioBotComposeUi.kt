/*
 * Groups the chat's theme colours in nested objects that follow the chat's layout, so each use
 * names its place, as in Timeline.History.Message.BotResponse.Tool.
 */
package com.android.studio.ml.bot.ui.compose

import androidx.compose.ui.graphics.Color
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** The chat's colours, by the part of the chat that uses them. */
object StudioBotComposeUi {
  object Timeline {
    object History {
      object Message {
        object BotResponse {
          object Tool {
            /**
             * Read from the current Jewel theme on each access, not stored.
             */
            val foregroundColor: Color
              get() = JewelTheme.globalColors.text.info
          }
        }
      }
    }
  }
}
