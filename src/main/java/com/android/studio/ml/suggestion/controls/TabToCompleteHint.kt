/*
 * Renders an inline hint made of a rounded, bordered key cap holding the primary shortcut of the
 * proceed action, followed by the words "to complete". Font size and padding both scale from the
 * single size argument through the ratio constants, and text, border and fill colors come from the
 * default attributes of one text attributes key.
 */
package com.android.studio.ml.suggestion.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import com.android.studio.ml.suggestion.actions.NextEditPredictionActions
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.keymap.KeymapUtil

import org.jetbrains.jewel.bridge.toComposeColor
import org.jetbrains.jewel.ui.component.Text

/**
 * Border and text share the foreground color, while the key cap fill uses the background color.
 */
private val tabToCompleteTextAttributesKey = TextAttributesKey.createTextAttributesKey("TAB_TO_COMPLETE_HINT_TEXT")

/**
 * Example at font scale 1: size 20.dp gives 12sp text, 4.dp horizontal padding and 2.dp vertical
 * padding.
 */
private const val FONT_SIZE_RATIO = 0.6f
private const val PADDING_HORIZONTAL_RATIO = 0.2f
private const val PADDING_VERTICAL_RATIO = 0.1f

@Composable
fun TabToCompleteHint(size: Dp) {
  // Converting through density keeps the text in step with the dp-based padding, so the cap scales
  // as one unit.
  val sp = size.toSp() * FONT_SIZE_RATIO
  val textAttributes = tabToCompleteTextAttributesKey.defaultAttributes
  val textColor = textAttributes.foregroundColor.toComposeColor()
  val backgroundColor = textAttributes.backgroundColor.toComposeColor()
  val boxShape = RoundedCornerShape(CornerSize(6.dp))
  Row(
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Box(
      modifier = Modifier
        .border(1.dp, textColor, boxShape)
        .background(backgroundColor, boxShape)
        .padding(
          horizontal = size * PADDING_HORIZONTAL_RATIO,
          vertical = size * PADDING_VERTICAL_RATIO,
        ),
      contentAlignment = Alignment.TopStart,
    ) {
      Text(
        text = KeymapUtil.getPrimaryShortcut(NextEditPredictionActions.PROCEED_ACTION_ID).asString(),
        fontSize = sp,
        color = textColor,
      )
    }
    // The surrounding spaces keep the phrase apart from the key cap and from whatever follows the
    // hint.
    Text(
      text = " to complete ",
      fontSize = sp,
      color = textColor,
    )
  }
}

// Converts this Dp to sp using the current composition density.
@Composable
private fun Dp.toSp(): TextUnit = with(LocalDensity.current) { this@toSp.toSp() }
