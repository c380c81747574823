// Stand-in for the Android IDE's Compose preview element: a `@Preview` function, its display name, where it is
// defined, and the configuration it renders in.
package com.android.tools.preview

import com.android.tools.configurations.Configuration

/**
 * Holds only a name, unlike the IDE's settings.
 */
class PreviewDisplaySettings(val name: String)

class ComposePreviewElementInstance<T>(
  val methodFqn: String,
  val displaySettings: PreviewDisplaySettings,
  val previewElementDefinition: T?,
  val configuration: Configuration,
)
