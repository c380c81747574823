/*
 * Exposes an agent tool that suspends the calling coroutine for the requested number of seconds
 * and then reports completion. Its display texts use the singular or plural form depending on the
 * count.
 */
package com.android.studio.ml.device

import com.android.studio.ml.icons.AndroidToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import kotlinx.coroutines.delay

/** Provide a way to wait few seconds */
@ToolDescription(
  summary = "Use this to to wait certain number of seconds. Upon completion, the specific number " +
    "of seconds would have passed",
  examples = ["wait 1"]
)
object WaitTool : Tool<WaitArgs> {
  override val name = "wait_tool"
  override val icon = AndroidToolIcon.TIMER

  /**
   * The singular form is used only when seconds equals 1. For example, 1 gives "Waiting for 1
   * second", while 0 or 3 give "seconds".
   */
  override fun getRunningDisplayText(args: WaitArgs) =
    "Waiting for ${args.seconds} second${if (args.seconds == 1) "" else "s"}"

  override fun getCompletedDisplayText(args: WaitArgs) =
    "Waited for ${args.seconds} second${if (args.seconds == 1) "" else "s"}"

  override fun createHandler(context: ToolContext, args: WaitArgs): ToolHandler =
    object : ToolHandler {
      override suspend fun handle(): Response {
        // The Long literal makes the product a Long, so large Int values cannot overflow; for
        // example, 5 becomes 5000.
        val milliseconds = args.seconds * 1000L
        // delay suspends the coroutine rather than blocking the thread and can be cancelled; a
        // non-positive value returns at once.
        delay(milliseconds)
        return Response(
          status = "Finished waiting for ${args.seconds} seconds. " +
            "We may continue next operation."
        )
      }
    }
}
