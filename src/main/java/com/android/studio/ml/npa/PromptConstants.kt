/*
 * Holds prompt text shared by the new-project agent; the visual requirements ask for a themed
 * Jetpack Compose and Material 3 UI with finished detail.
 */
package com.android.studio.ml.npa

object PromptConstants {
  /**
   * Relies on the generate_image tool for every picture, in place of placeholders.
   */
  const val ANDROID_AGENT_VISUAL_REQUIREMENTS = """Visual requirements
- Build the UI with Jetpack Compose and Material 3, in the app's own theme: a colour scheme, typography and shapes
  that suit the app, with light and dark variants.
- Make it look finished: consistent spacing (multiples of 4 dp), clear hierarchy, readable text, touch targets of
  at least 48 dp, content descriptions on images and icons.
- Use real images made with generate_image, not grey boxes or placeholder icons."""
}
