/*
 * Declares the generate_image tool, whose annotation tells the model that it makes an image asset
 * from a prompt, width and height, saves it under res/drawable and returns a resource id. Progress
 * and completion texts name the image by imageName, and each call's context and arguments go to a
 * new GenerateImageToolHandler.
 */
package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult

@ToolDescription(
  summary = "Generates specific, ready-to-use image assets (e.g., icons, banners, illustrations) for an Android application using a detailed text prompt, width, and height. Then save the image to res/drawable folder.",
  examples = [],
)
@ToolResult(description = "The resource id of the generated image")
class GenerateImageTool : Tool<GenerateImageArgs> {
  override val name: String = "generate_image"

  override fun getRunningDisplayText(args: GenerateImageArgs): String {
    // For example, shows "Generating an image: ic_home" while a call with imageName ic_home runs.
    return "Generating an image: ${args.imageName}"
  }

  override fun getCompletedDisplayText(args: GenerateImageArgs): String {
    return "Generated an image: ${args.imageName}"
  }

  override fun createHandler(context: ToolContext, args: GenerateImageArgs): ToolHandler {
    return GenerateImageToolHandler(context, args)
  }
}
