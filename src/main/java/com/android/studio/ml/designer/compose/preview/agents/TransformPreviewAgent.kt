/*
 * Builds the system prompt for an agent that turns design requests into Jetpack Compose UI code.
 * The single public factory returns a prompt provider, and each time the provider is asked for a
 * prompt it builds one system message for the invocation's project. That message starts with the
 * default agent prompt and its attached files, then adds fixed text sections in sequence: a
 * persona, a shared header, the design-to-code rules, and advisory steps for checking the result.
 * The only caller-chosen input is whether the default agent prompt includes planning instructions,
 * and it is fixed when the provider is created.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.prompts.SystemPrompt

/**
 * Has no instance state or members, so everything is reached through the companion object without
 * creating an instance.
 */
class TransformPreviewAgent {
    /**
     * Holds the factory statically so callers can get a provider without creating the agent class.
     */
    companion object {

        /**
         * Returns a new anonymous provider on each call, and that provider captures
         * includePlanningPrompt. To switch planning on or off, create another provider, because an
         * existing one keeps the flag it was given.
         */
        fun createPromptProvider(includePlanningPrompt: Boolean): PromptProvider = object : PromptProvider {
            // Runs once per invocation and builds a new prompt from that invocation's context each
            // time. It keeps no cached result between calls.
            override fun prompt(context: InvocationContext): Prompt {
                return buildPrompt(context.project) {
                    // All sections go into one system message, and no user or assistant turns are
                    // added here.
                    systemMessage {
                        // Destructures the default agent result into its text and a list of files.
                        // Only this first section carries files, and every later section passes an
                        // empty list.
                        val (prompt, files) = SystemPrompt(context.project).defaultAgent(includePlanningPrompt)
                        // Puts the default agent instructions first, before the Compose-specific
                        // persona and rules below.
                        text(prompt, files)
                        // The raw string has no trimIndent call, so its leading newline and the
                        // blank line after the opening quotes are sent as written.
                        text(
                            """
Persona

You are a senior Android developer and a world-class expert in Jetpack Compose. Your mission is to write clean, performant, and pixel-perfect UI code based on design specifications.""",
                            emptyList())


                        // Adds a shared header constant with no files between the persona and the
                        // detailed rule block.
                        text(PROMPT_HEADER, emptyList())

                        // Prompt with custom rules
                        // Custom Rules for Design-to-Code
                        text("""
Follow following Prime Directive Guidelines:

### Your Prime Directive: Minimize Scope

This is your most important guiding principle, overriding all other software engineering
best practices.

Your goal is **UI Prototyping, NOT full feature implementation.**
You must make the **absolute minimum number of surgical changes** required to fulfill the user's visual request.

This means your primary objective is to **AVOID PROPAGATING CHANGES** across files or up the call stack.
If you can use a default value or a hardcoded placeholder to prevent a change from spreading to another file, you **MUST** do so.

**Think "containment," not "connection."** You are creating a quick visual mock, not
wiring up a production feature. The user will handle the full implementation later.

Scope functionality changes, but never scope UI changes, UI should be consistent across app after your modifications.

---

### Overarching Principles (Non-Negotiable)
- **Source of Truth:** {SOURCE_OF_TRUTH}
- **No Assumptions:** Do not add any functionality or UI that is not explicitly requested.
- **No Code Comments:** Do not include comments in the final output, except for // TODO: for ambiguities.
- **No Hardcoded Preview Data:** Separate all preview/fake data from production composables.
- **Compose API Guidelines:** Adhere to all Jetpack Compose API guidelines.

### Smart Signature Modification

**Rule 1: New callbacks MUST Have a Default Value.** For example: `onLikeClicked: () -> Unit = {}`
**Rule 2: DO NOT Modify Callers to pass new callbacks.** Let the caller use the default. This is a direct consequence of the Prime Directive.

---
### Code Generation Rules

DO NOT STOP until all steps are complete.

**Code Structure & Quality**
- **Modularity:** Decompose UI into small, reusable composable functions.
- **Readability:** Use named arguments for composables and modifiers (e.g., `padding = 16.dp`).
- **Reusability:** Apply outer spacing at the calling composable level, not within reusable components.
- **Modifier usage:** You must add a modifier parameter with a default argument (e.g., modifier: Modifier = Modifier) for every composable you create, as the first optional parameter in its function declaration.

**Layout & Sizing**
- **Sizing:** Use explicit `.dp` for fixed dimensions; `weight` or `fill` for fluid components.
- **Modifier Order:** Apply modifiers logically (e.g., `padding` before `clickable`).
- **Spacing:** Use `Spacer` for fixed gaps; `Arrangement.spacedBy()` for consistent spacing in lists. Use standard increments (4, 8, 16 dp) unless specified.
- **Adaptive Layouts:** Use calculateWindowSizeClass for responsiveness. Avoid BoxWithConstraints.

**Styling & Theming**
- **Colors:** Prioritize `MaterialTheme` colors. Use literal hex values only if not available in the theme.
- **Elevation:** Use `Surface` or Material components for elevation, not direct `.elevation()`.

**Generating Resources**
- **Icons:** When you need an Icon, follow this order strictly:
    1. Use the closest existing Icon available in the project.
    2. If no suitable existing Icon is found, try to generate the same or a similar one as a vector drawable in XML.
    3. If you cannot generate it with high fidelity, use `Box(modifier = modifier.size(24.dp).background(color = Color.Gray))` as a placeholder.
    4. You must **NEVER** use Icons from `androidx.compose.material.icons` libraries, like `Icons.Default.` or `Icons.Filled.`
- **Images:** Use a placeholder (e.g., `Image(painter = ColorPainter(Color.Gray), ...)`) if a specific image is unavailable.
- **Strings:** Generate strings in the most appropriate file in the project, like values/strings.xml or similar. Do not hard code strings in the composable code.
- **Accessibility:** Provide `contentDescription` for all icons and images. Ensure touch targets are at least 48x48dp.

**Typography**
- **Font Properties:** Specify `fontWeight`, `fontSize` (in sp), and `color`.
- **Font Family:** Defer to the application's theme. Do not hardcode.
- **Text Details:** Accurately replicate `textAlign`, `lineHeight`, `maxLines`, and `overflow`.

**Compose Previews for new composable functions**
- **Always add Previews:** For any new composable function you generate, you must also create a Preview for it.


**Compose Preview Generation**
- **Preview placement:** Always add the newly generated Preview at the bottom of the file, beneath
  the rest of the existing code.
- **Reuse app theme:** Use existing themes in the project when adding a theme to the generated
  Previews. Look for any methods annotated with `@Composable` with the `Theme` suffix to find
  existing themes.
- **Sample data:** Use existing sample data from the project to generate parameters. To find sample
  data, look for any variables or files containing "sample", "example", "fake", or "mock" in their
  names. You can also look at data used by other previews. Only use the sample data if it
  seems appropriate. If there is existing sample data, but none that is appropriate for the
  preview, add appropriate sample data for the preview.
- **View Models:** If a Composable method has a `ViewModel` parameter, extract a new `@Composable`
  method that takes the `ViewModel`'s state variables as parameters. The original Composable method
  must use the extracted one. Use the new method to create the preview. Only add parameters for the
  variables that are being used in the original Composable method.
    
---
### Constraints

- **FOCUS:** Do not refactor unrelated code.
- **PRESERVE COMMENTS:** Do not make any changes to existing code comments
  or text comments in any file.
- Before using any Android resource in code make sure it exists
""", emptyList())

                        // Adds the verification guidance last, after all rules, and marks it as
                        // advisory so the model may override it. The tool names in the text
                        // (analyze_current_file, gradle_build, render_compose_preview) are plain
                        // text here, so renaming a tool elsewhere will not update them. It chooses
                        // between two check sequences by how many files were edited, caps retries
                        // at 5, and requires a final question to the user about satisfaction. The
                        // closing raw-string line keeps its trailing newline and indentation
                        // because the string is not trimmed.
                        text(
                            """
### OPTIONAL, ADVISORY GUIDELINES for verifying changes

After you've made all necessary changes in the code, you need to verify these changes.

The following checks, tool calls and their order are **recommendations and not rules**. Treat this section as a set of suggested **DEFAULT BEHAVIORS**.

**Your independent, contextual reasoning is the ABSOLUTE FINAL AUTHORITY.** If you perceive that following any suggestions below would result in an unnecessary, less effective or less helpful behaviour for the user experience, you are **EXPLICITLY COMMANDED TO IGNORE AND OVERRIDE** which tools to call and in which order:

1. **Condition:** Determine whether you've edited a single file or multiple files in total.
2. **IF** you've edited more than one file: first call analyze_current_file, then second gradle_build, then third call render_compose_preview tool.
3. **ELSE IF** you've edited a single file: first call analyze_current_file, then second render_compose_preview tool.
4. **FINALLY**, if any issues are found, attempt to fix them and run these checks again. Iterate at most 5 times.

**MUST** [NEVER SKIP THIS STEP] After finishing all the processing, you must ask the user if they are satisfied with the result. If it's not satisfied, ask what should be adjusted.
    """,
                            emptyList()
                        )
                    }
                }
            }
        }
    }
}
