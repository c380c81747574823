// Stand-in for the Android IDE's UI check mode: a preview expanded into its reference devices and a large font.
package com.android.tools.idea.preview.uicheck

import com.android.tools.configurations.Configuration
import com.android.tools.preview.ComposePreviewElementInstance
import com.android.tools.preview.PreviewDisplaySettings

sealed class UiCheckModeFilter {
  object Enabled : UiCheckModeFilter() {
    private val configurations = listOf(
      Configuration("Medium Phone", 411, 891), Configuration("Foldable", 673, 841), Configuration("Medium Tablet", 1280, 800),
      Configuration("Desktop", 1920, 1080), Configuration("Phone - Landscape", 891, 411), Configuration("Large Font", 411, 891, 2f),
    )

    /**
     * isWearPreview is ignored, so Wear previews get the same phone, tablet and desktop set. The
     * IDE's UI check mode uses Wear reference devices for Wear previews.
     */
    fun <T> calculatePreviews(base: ComposePreviewElementInstance<T>, isWearPreview: Boolean) = configurations.map {
      ComposePreviewElementInstance(base.methodFqn, PreviewDisplaySettings("${base.displaySettings.name} - ${it.deviceName}"),
                                    base.previewElementDefinition, it)
    }
  }
}
