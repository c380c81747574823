// Stand-in for Jewel's bridge from the IDE's Swing look to Compose.
package org.jetbrains.jewel.bridge

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.ui.component.Typography

fun java.awt.Color?.toComposeColor(): Color = if (this == null) Color.Unspecified else Color(red, green, blue, alpha)

fun Typography.medium(): TextStyle = base

fun Typography.small(): TextStyle = base.copy(fontSize = 11.sp)
