// Stand-in for Jewel's Link and OutlinedButton, on Compose foundation: clickable text and a clickable outlined box.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.bridge.medium

@Composable
fun Link(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, textStyle: TextStyle = Typography.medium()) {
  // Fixed blue, underlined text, where Jewel's Link takes its colours from the theme's link style.
  BasicText(text, modifier.clickable(onClick = onClick),
            textStyle.merge(TextStyle(color = Color(0xFF3574F0), textDecoration = TextDecoration.Underline)))
}

@Composable
fun OutlinedButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  // Fixed border, corners and padding, where Jewel takes them from the theme's button style.
  Box(modifier.border(1.dp, Color(0xFFC9CCD6), RoundedCornerShape(4.dp)).clickable(onClick = onClick).padding(12.dp, 4.dp)) {
    content()
  }
}
