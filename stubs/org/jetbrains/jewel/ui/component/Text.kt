// Stand-in for Jewel's Text and Typography, on Compose foundation.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.bridge.medium

@Composable
fun Text(
  text: String,
  modifier: Modifier = Modifier,
  color: Color = Color.Unspecified,
  fontSize: TextUnit = TextUnit.Unspecified,
  style: TextStyle = Typography.medium(),
) {
  // Falls back to black, where Jewel falls back to the current content colour.
  val textColor = if (color != Color.Unspecified) color else style.color.takeIf { it != Color.Unspecified } ?: Color.Black
  BasicText(text, modifier, style.merge(TextStyle(color = textColor, fontSize = fontSize)))
}

/** The text styles of the IDE's look; `medium()` and `small()` come from the bridge. */
object Typography {
  val base = TextStyle(fontSize = 13.sp)
}
