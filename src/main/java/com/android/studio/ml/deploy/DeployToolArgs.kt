/*
 * Defines the arguments of the deploy and Live Edit tools, which kotlinx serialization fills from
 * the model's JSON; each property carries its ToolArgument description.
 */
package com.android.studio.ml.deploy

import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.Serializable

@Serializable
data class DeployToolArgs(
  @ToolArgument("The kind of target to deploy: ANDROID_APP.") val targetKind: TargetKind,
  @ToolArgument("The name of the app's IntelliJ module, e.g. My_Project.app.") val moduleName: String,
  @ToolArgument("What to launch: DEFAULT_ACTIVITY, the app's launcher activity.") val launchTarget: LaunchTarget,
  @ToolArgument("RUN, or DEBUG to attach the debugger.") val mode: DeployMode,
) {
  /**
   * Each enum has a single value, so the model has one valid choice; in JSON the value is given by
   * its name, e.g. "ANDROID_APP".
   */
  enum class TargetKind { ANDROID_APP }

  enum class LaunchTarget { DEFAULT_ACTIVITY }

  enum class DeployMode { RUN, DEBUG }
}

/**
 * filePath may be absolute or relative to the project's base path, as LiveEditToolHandler resolves
 * it.
 */
@Serializable
data class LiveEditArgs(
  @ToolArgument("The path of the source file whose UI to change.") val filePath: String,
  @ToolArgument("The change to make to the running app.") val prompt: String,
)
