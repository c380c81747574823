/*
 * Handles approval of the project brief. PrdApprovalArgs is what the model sends, and the approval
 * state is answered as a small JSON object. RestoredPrdApprovalHandler rebuilds a finished
 * approval from its stored response, giving the card its brief and state and replaying the answer.
 */
package com.android.studio.ml.npa.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.android.studio.ml.bot.agents.tools.prd.approval.Prd
import com.android.studio.ml.bot.agents.tools.prd.approval.PrdApprovalState
import com.android.studio.ml.bot.agents.tools.prd.approval.PrdApprover
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The property names are the JSON keys the model sends; featuresList and techStackList become
 * Prd's features and techStack.
 */
@Serializable
data class PrdApprovalArgs(
  @ToolArgument("The title of the project brief.") val title: String,
  @ToolArgument("The app's features, one per entry.") val featuresList: List<String>,
  @ToolArgument("The technologies the app is built with, one per entry.") val techStackList: List<String>,
)

/** The approval [state] as the JSON object answered to the model, e.g. `{"state":"APPROVED"}`. */
fun serializeState(state: PrdApprovalState): String = buildJsonObject { put("state", JsonPrimitive(state.name)) }.toString()

/** The state in a [serializeState] answer, or null when [json] is not one. */
fun deserializeState(json: String?): PrdApprovalState? =
  runCatching { PrdApprovalState.valueOf(Json.parseToJsonElement(json!!).jsonObject["state"]!!.jsonPrimitive.content) }.getOrNull()

/** A PRD approval restored from its stored [response]: it answers that response again without waiting. */
class RestoredPrdApprovalHandler(private val response: Response, args: PrdApprovalArgs) : ToolHandler, PrdApprover {
  override val prd = Prd(args.title, args.featuresList, args.techStackList)
  // deserializeState turns a null, malformed or unknown status into null, which is read here as
  // REJECTED; {"state":"APPROVED"} restores APPROVED.
  override val state: MutableState<PrdApprovalState> = mutableStateOf(deserializeState(response.status) ?: PrdApprovalState.REJECTED)
  // A click does nothing, so a restored card keeps its stored state.
  override val onAcceptButtonClick = {}

  // Replays the stored response unchanged, without asking the user.
  override suspend fun handle() = response
}
