/*
 * Holds the task prompts of the Compose design agents: fixing a preview that fails to render,
 * fixing visual lint issues, generating previews, matching a UI to a target image, turning a
 * screenshot into code, and changing an existing UI on request. Each prompt is a raw string that
 * begins with a line break before "Task".
 */
package com.android.studio.ml.designer.compose.preview.agents

/**
 * The prompt loops through fixing and rendering again until the preview renders, and states no
 * limit on the number of attempts.
 */
object FixRenderIssueAgent {
  const val INITIAL_PROMPT = """
Task

A Compose preview in the project fails to render. Read the render error and the code of the composable and its
preview, find why it fails (an exception at composition, a missing resource, a class or parameter the preview
cannot provide) and fix it with the smallest change. Then render the preview again and repeat until it renders."""
}

object FixVisualLintIssuesAgent {
  /**
   * [COMPOSABLE_NAME] and [FILE_PATH] are kept as literal text in the constant; nothing here fills
   * them in.
   */
  const val INITIAL_INSTRUCTION = """
Task

Fix the visual lint issues of the composable [COMPOSABLE_NAME] in [FILE_PATH]. Run the visual lint check on its
preview to get the issues (such as text that is cut off or overlaps, touch targets that are too small, or layouts
too wide for the screen), fix each in the composable's code without changing what it shows, and run the check
again until no issue is left."""
}

object GenerateComposePreviewAgent {
  const val PREVIEW_GENERATION_PROMPT = """
Task

Generate Compose previews: for the composable functions the user names, or else those of the current file, add a
function annotated with @Preview and @Composable that shows each in the app's theme with sample data."""
}

object MatchUiToTargetImageAgent {
  /**
   * {SOURCE_OF_TRUTH} stays a literal placeholder; this header defines it as the attached target
   * image for the rules that follow it.
   */
  const val MATCH_UI_TO_TARGET_IMAGE_PROMPT_HEADER = """
Task

The user attached a target image of a screen. Change the Compose UI code so that its preview looks like that image:
layout, spacing, colours, typography, icons and images. Compare the rendered preview with the image after each
change. In the rules below, {SOURCE_OF_TRUTH} stands for the attached target image: what it shows is what the UI
must show."""
}

object ScreenshotToCodeAgent {
  /**
   * Uses the same {SOURCE_OF_TRUTH} wording as the other headers, here meaning the attached
   * screenshot.
   */
  const val SCREENSHOT_TO_CODE_PROMPT_BASE = """
Task

The user attached a screenshot of a screen. Write the Compose UI code that reproduces it in the project, following
its layout, spacing, colours and typography, with a preview of each new composable. In the rules below,
{SOURCE_OF_TRUTH} stands for the attached screenshot: what it shows is what the UI must show."""
}

/**
 * Top-level, unlike the agents' objects. Here {SOURCE_OF_TRUTH} means the user's request together
 * with the current preview, so whatever the request leaves alone stays as the preview shows it.
 */
const val PROMPT_HEADER = """
Task

Change the existing Compose UI shown in the preview as the user asks: its look, layout or content, keeping its
behaviour. In the rules below, {SOURCE_OF_TRUTH} stands for the user's request together with the current preview:
change what the request asks for and keep the rest as the preview shows it."""
