/*
 * Accepts only pure additions covering a whole line, and chains such deltas by line position.
 */
package com.google.tools.aiplugin.editor.prediction.grouping

/** Classifies pure addition lines. */
internal object PureAdditionLine : IndividualDeltaJustification() {
  override fun isValid(delta: DeltaWithMetadata): Boolean {
    return delta.isPureAddition && delta.isAtStartOfLine && delta.isAtEndOfLine
  }

  override fun meetsLineRequirements(
    first: DeltaWithMetadata,
    cur: DeltaWithMetadata,
    next: DeltaWithMetadata
  ): Boolean {
    return areWithinLineSpan(first, next, 10) &&
      next.lineNumber == (cur.lineNumber + 1 - cur.addedNewlines)
  }
}
