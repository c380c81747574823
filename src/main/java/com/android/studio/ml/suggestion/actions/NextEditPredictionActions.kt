/*
 * Holds the action ID constant for the next edit prediction proceed action.
 */
package com.android.studio.ml.suggestion.actions

internal object NextEditPredictionActions {
    const val PROCEED_ACTION_ID = "NextEditPredictionProceedAction"
}
