/*
 * Wraps Compose content in Swing components whose reported size comes from a supplier function.
 * Each factory builds a SuggestionComposePanel from the given config and content, then places it
 * as the only child of a DynamicSizeComposePanel. The size supplier clamps each dimension to at
 * least 1.
 */
package com.android.studio.ml.suggestion.controls

import androidx.compose.runtime.Composable
import androidx.compose.ui.awt.ComposePanel
import java.awt.Dimension
import java.awt.GridLayout
import javax.swing.JComponent

/**
 * The width and height suppliers are read again on every call to dimensionSupplier, not once at
 * creation. A width of 0 and a height of 40 give Dimension(1, 40).
 */
fun createDynamicSizeComposePanel(
  widthSupplier: () -> Int,
  heightSupplier: () -> Int,
  config: ComposePanel.() -> Unit = {},
  content: @Composable () -> Unit,
): JComponent {
  val jewelPanel = SuggestionComposePanel(config, content)

  val dimensionSupplier: () -> Dimension = {
    Dimension(widthSupplier().coerceAtLeast(1), heightSupplier().coerceAtLeast(1))
  }

  return DynamicSizeComposePanel(dimensionSupplier).apply {
    // A 1x1 grid makes the single Compose child fill the whole wrapper.
    layout = GridLayout(1, 1)
    add(jewelPanel)
  }
}

fun createNaturalSizeComposePanel(
  config: ComposePanel.() -> Unit = {},
  content: @Composable () -> Unit,
): JComponent {
  // Filled in by wrappedConfig. If SuggestionComposePanel has not run the config by the time it
  // returns, requireNotNull throws IllegalArgumentException.
  var composePanel: ComposePanel? = null

  // Modify config to capture the ComposePanel reference
  val wrappedConfig: ComposePanel.() -> Unit = {
    composePanel = this
    config(this)
  }

  val jewelPanel = SuggestionComposePanel(wrappedConfig, content)

  // The config must have been applied while the panel was created
  val notNullComposePanel = requireNotNull(composePanel)

  // Create a dimension supplier that uses the panel's natural preferred size
  val dimensionSupplier: () -> Dimension = {
    val preferredWidth = notNullComposePanel.preferredSize?.width?.coerceAtLeast(1) ?: 1
    val preferredHeight = notNullComposePanel.preferredSize?.height?.coerceAtLeast(1) ?: 1
    Dimension(preferredWidth, preferredHeight)
  }

  return DynamicSizeComposePanel(dimensionSupplier).apply {
    // Same single-cell layout as above, so the Compose child takes the wrapper's full size.
    layout = GridLayout(1, 1)
    add(jewelPanel)
  }
}
