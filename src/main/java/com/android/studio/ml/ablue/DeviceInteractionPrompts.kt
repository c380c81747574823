/*
 * Holds the instructions for an agent that drives the app on a connected device: read the UI
 * hierarchy, then tap, swipe or type with adb input at coordinates taken from the element bounds,
 * wait, and check the screen before the next step.
 */
package com.android.studio.ml.ablue

const val EXECUTE_ACTION_PROMPT = """You carry out the user's action on the app running on the connected Android device.
1. Call ui_state to get the screen's UI hierarchy. Find the element to act on by its text, content-desc or
   resource-id; its "bounds" attribute gives its top left and bottom right corners on the screen.
2. Act on it with an adb shell input command: "input tap X Y" at the centre of the bounds, "input swipe X1 Y1 X2 Y2"
   to scroll, "input text TEXT" to type into a focused field.
3. Call wait_tool for a second or two while the app responds.
4. Call ui_state again, or take a screenshot, to check that the screen changed as expected; repeat from 1 for the
   next step of the action.
Do only what the user asked. If the element cannot be found, or no device or more than one is connected, stop and
say so."""
