/*
 * Builds a PRD from the tool arguments and suspends the tool call until the user accepts it. The
 * accept callback sets the observable state to APPROVED and completes a deferred that handle
 * awaits. If the wait is cancelled instead, the state becomes REJECTED. Either way, handle returns
 * the serialized final state as the tool response.
 */
package com.android.studio.ml.npa.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.android.studio.ml.bot.agents.tools.prd.approval.Prd
import com.android.studio.ml.bot.agents.tools.prd.approval.PrdApprovalState
import com.android.studio.ml.bot.agents.tools.prd.approval.PrdApprover
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Handler that waits for user approval of the planner PRD before continuing.
 */
internal class PrdApprovalHandler(val context: ToolContext, val args: PrdApprovalArgs) :
    ToolHandler,
    PrdApprover {

    override val prd: Prd = Prd(args.title, args.featuresList, args.techStackList)

    override val state: MutableState<PrdApprovalState> = mutableStateOf(
        PrdApprovalState.WAITING)

    /**
     * The lambda runs only after construction, so it can read userApproval even though that field
     * is declared below. Later clicks leave the already completed deferred unchanged.
     */
    override val onAcceptButtonClick = {
        state.value = PrdApprovalState.APPROVED
        userApproval.complete(true)
        Unit
    }
    private val userApproval = CompletableDeferred<Boolean>()

    override suspend fun handle(): Response {
        try {
            userApproval.await()
        } catch (e: CancellationException) {
            // Waiting was cancelled: mark the plan rejected, then rethrow if this coroutine itself was cancelled
            state.value = PrdApprovalState.REJECTED
            currentCoroutineContext().ensureActive()
        }
        return Response(serializeState(state.value))
    }
}
