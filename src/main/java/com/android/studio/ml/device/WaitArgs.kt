/*
 * Holds the arguments of the wait tool: how many whole seconds to pause.
 */
package com.android.studio.ml.device

import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.Serializable

@Serializable
data class WaitArgs(@ToolArgument("The number of seconds to wait.") val seconds: Int)
