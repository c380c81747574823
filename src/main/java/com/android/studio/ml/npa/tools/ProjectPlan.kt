/*
 * Models the new-project plan and its steps as the planner stores and updates them.
 */
package com.android.studio.ml.npa.tools

import kotlinx.serialization.Serializable

/** The new project's plan: what was asked for, the brief, and the implementation steps. */
class ProjectPlan(var projectDescription: String, var projectBrief: String, var steps: List<PlanStep>)

/** One implementation step; its JSON form is what `save_plan_steps` takes. */
@Serializable
data class PlanStep(
  val id: String,
  val description: String,
  var status: TaskStatus = TaskStatus.PENDING,
  var detailedUpdates: String? = null,
  val acceptanceCriteria: List<String> = emptyList(),
  var startTimeMillis: Long? = null,
  var durationMillis: Long? = null,
)

/**
 * Serialized by name, e.g. "IN_PROGRESS"; a step whose JSON holds only an id and a description
 * gets PENDING and empty criteria.
 */
enum class TaskStatus { PENDING, IN_PROGRESS, COMPLETED, BLOCKED }
