/*
 * Models an agent's step-by-step plan and keeps one plan per session in memory. parsePlan turns
 * JSON written by the model into a Plan, and PlanManager stores it under a task id. completeStep
 * moves the plan forward by marking the ongoing step DONE and replacing the steps that follow. The
 * two argument classes carry plan JSON as plain strings.
 */
package com.google.aiplugin.agents.tools.plan

import com.google.aiplugin.agents.tools.ToolArgument
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.ConcurrentHashMap

data class Plan(val steps: List<PlanStep>)

data class PlanStep(val id: String, val description: String, val state: PlanStepState)

enum class PlanStepState { PLANNED, ONGOING, DONE }

/**
 * Parses a plan: a JSON array of steps, or an object holding one under `steps`. A step is an object with `id` (or
 * `step`) and `description`, or a plain string; the first step of a new plan is ONGOING, the rest PLANNED unless a
 * `state` is given. Returns null when the JSON is not such a plan.
 */
fun parsePlan(json: String): Plan? {
  return try {
    val root = Json.parseToJsonElement(json)
    // An object without `steps`, or any root that isn't an array, fails here and the catch returns
    // null.
    val items = (root as? JsonObject)?.get("steps")?.jsonArray ?: root as JsonArray
    Plan(items.mapIndexed { index, item ->
      val step = item as? JsonObject
      // An object with neither `description` nor `title` throws at jsonPrimitive, which makes the
      // whole plan null.
      val description = step?.let { (it["description"] ?: it["title"])?.jsonPrimitive?.content } ?: item.jsonPrimitive.content
      // Steps without an id are numbered from 1, so ["a","b"] gets the ids "1" and "2".
      val id = step?.let { (it["id"] ?: it["step"])?.jsonPrimitive?.content } ?: "${index + 1}"
      // State names ignore case, so "done" gives DONE; an unknown name throws, which makes the
      // whole plan null.
      val state = step?.get("state")?.jsonPrimitive?.content?.let { PlanStepState.valueOf(it.uppercase()) }
      // ["a","b"] gives a ONGOING and b PLANNED.
      PlanStep(id, description, state ?: if (index == 0) PlanStepState.ONGOING else PlanStepState.PLANNED)
    })
  } catch (e: Exception) {
    null
  }
}

/** Holds each agent session's plan, keyed by the session id. */
object PlanManager {
  private val plans = ConcurrentHashMap<String, Plan>()

  fun getPlan(taskId: String): Plan? = plans[taskId]

  fun startPlan(taskId: String, plan: Plan) {
    plans[taskId] = plan
  }

  /**
   * Identical to startPlan, so it replaces any earlier plan.
   */
  fun addPlan(taskId: String, plan: Plan) = startPlan(taskId, plan)

  fun clearPlan(taskId: String) {
    plans.remove(taskId)
  }

  /** Marks the ONGOING step DONE and replaces the steps after it with [remainingSteps], the first of which goes on. */
  fun completeStep(taskId: String, remainingSteps: List<PlanStep>) {
    // compute makes this atomic for each task. [1 DONE, 2 ONGOING, 3 PLANNED] with remaining [3',
    // 4] gives [1 DONE, 2 DONE, 3' ONGOING, 4 PLANNED]. Everything from the first PLANNED step on
    // is dropped. With no plan stored, the remaining steps alone become the plan.
    plans.compute(taskId) { _, plan ->
      val done = plan?.steps.orEmpty().takeWhile { it.state != PlanStepState.PLANNED }
        .map { if (it.state == PlanStepState.ONGOING) it.copy(state = PlanStepState.DONE) else it }
      val rest = remainingSteps.mapIndexed { i, step -> step.copy(state = if (i == 0) PlanStepState.ONGOING else PlanStepState.PLANNED) }
      Plan(done + rest)
    }
  }

  fun updateStepState(taskId: String, stepId: String, state: PlanStepState) {
    // Does nothing when the task has no plan, and changes every step that has the given id.
    plans.computeIfPresent(taskId) { _, plan -> Plan(plan.steps.map { if (it.id == stepId) it.copy(state = state) else it }) }
  }
}

@Serializable
data class CompleteStepToolArgs(
  @ToolArgument("The JSON plan of the steps that remain after this one, or an empty string if none remain.")
  val remainingSteps: String,
)

@Serializable
data class WriteInitialPlanToolArgs(
  @ToolArgument("The plan as JSON: an array of steps, each with an id and a description.")
  val plan: String,
)
