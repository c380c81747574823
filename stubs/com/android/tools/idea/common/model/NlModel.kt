// Stand-in for the Android IDE's layout model of a rendered preview: its configuration, display name and components.
package com.android.tools.idea.common.model

import com.android.tools.configurations.Configuration
import com.android.tools.rendering.ViewInfo
import com.intellij.openapi.Disposable

class DisplaySettings {
  var displayName: String? = null
    private set

  fun setDisplayName(name: String) {
    displayName = name
  }
}

/** Turns a render's views into the model's components. */
interface NlModelUpdater {
  fun update(model: NlModel, views: List<ViewInfo>)
}

/** Makes each view the render's accessibility hierarchy lists a component. */
class AccessibilityModelUpdater : NlModelUpdater {
  override fun update(model: NlModel, views: List<ViewInfo>) {
    model.components = views
  }
}

class NlModel(val configuration: Configuration) : Disposable {
  val displaySettings = DisplaySettings()
  var modelUpdater: NlModelUpdater? = null
    private set
  var components: List<ViewInfo> = emptyList()

  fun setModelUpdater(updater: NlModelUpdater) {
    modelUpdater = updater
  }

  override fun dispose() {
    components = emptyList()
  }
}
