/*
 * Tests the plan tools, which keep a session's plan in PlanManager and mirror it as Markdown in
 * .agent/plan.md. Steps arrive as JSON strings inside a JSON array. Saving marks the first
 * unfinished step in progress, update_task records durations and moves on, and reload_plan reads
 * statuses edited in the file back into the plan. When every step is complete, pick_next_task says
 * so and the plan is cleared from PlanManager.
 */
package com.android.studio.ml

import com.android.studio.ml.npa.tools.PlanTools
import com.google.aiplugin.agents.TestProject
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.plan.PlanManager
import com.google.aiplugin.agents.tools.plan.PlanStepState
import com.google.gson.JsonParser
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PlannerToolsTest {
  /**
   * Each element of steps is a JSON string that holds a step object, which is why the inner quotes
   * are escaped; the second step has no acceptanceCriteria.
   */
  private val twoSteps = """{"steps": ["{\"id\":\"1\",\"description\":\"Build the UI\",\"acceptanceCriteria\":[\"Shows the week\"]}", "{\"id\":\"2\",\"description\":\"Add images\"}"]}"""

  /**
   * Parses a tool's status text into a Gson object; used for the answers of get_task_details and
   * pick_next_task.
   */
  private fun step(json: String?) = JsonParser.parseString(json).asJsonObject

  @Test
  fun `planner saves steps, runs them to the end and reloads the plan file`() {
    val project = TestProject()
    val host = project.host()
    val saved = host.call("save_plan_steps", twoSteps)!!
    assertContains(saved.status!!, "\"id\":\"1\",\"description\":\"Build the UI\",\"status\":\"IN_PROGRESS\"")
    assertEquals("plan.md", File(project.dir, ".agent/.aiexclude").readText())
    assertContains(File(project.dir, ".agent/plan.md").readText(), "### 1: Build the UI\n- **Status:** IN_PROGRESS")
    val session = host.invocationContext.sessionId
    assertEquals(listOf(PlanStepState.ONGOING, PlanStepState.PLANNED), PlanManager.getPlan(session)!!.steps.map { it.state })

    assertEquals("Build the UI", step(host.call("get_task_details", """{"task_id": "1"}""")!!.status)["description"].asString)
    // The pause makes sure step 1's recorded duration is at least 20 ms when it is completed
    // below.
    Thread.sleep(20)
    val updated = host.call("update_task", """{"task_id": "1", "status": "COMPLETED", "detailed_updates": "done"}""")!!.status!!
    assertContains(updated, "Task 1 updated successfully.\n Here is the next task {\"nextTask\":{\"id\":\"2\"")
    val done = step(host.call("get_task_details", """{"task_id": "1"}""")!!.status)
    assertTrue(done["durationMillis"].asLong >= 20)
    // A finished step keeps its duration but no longer has a start time.
    assertNull(done["startTimeMillis"])
    assertEquals(listOf(PlanStepState.DONE, PlanStepState.ONGOING), PlanManager.getPlan(session)!!.steps.map { it.state })

    // A status edited in the file is taken over by reload_plan.
    val planFile = File(project.dir, ".agent/plan.md")
    // After step 1 was completed, only step 2 still has an IN_PROGRESS status line in the file, so
    // this replace marks step 2 completed.
    planFile.writeText(planFile.readText().replace("- **Status:** IN_PROGRESS", "- **Status:** COMPLETED"))
    assertEquals("Successfully reloaded and synced the plan.", host.call("reload_plan", "{}")!!.status)
    assertEquals("COMPLETED", step(host.call("get_task_details", """{"task_id": "2"}""")!!.status)["status"].asString)
    assertEquals("All tasks are complete!", host.call("pick_next_task", "{}")!!.status)
    // Finishing the whole plan through pick_next_task removes it from PlanManager.
    assertNull(PlanManager.getPlan(session))
  }

  @Test
  fun `bad steps, unknown tasks and bad arguments answer errors`() {
    val host = TestProject().host()
    assertEquals("No plan saved yet.", host.call("reload_plan", "{}")!!.error)
    assertEquals("No plan saved. Please create and save a plan.", host.call("pick_next_task", "{}")!!.error)
    // An unterminated step object and a step status of DONE both fail parsing.
    assertContains(host.call("save_plan_steps", """{"steps": ["{\"id\":\"1\""]}""")!!.error!!, "Failed to parse steps from JSON")
    assertContains(host.call("save_plan_steps", """{"steps": ["{\"id\":\"1\",\"description\":\"a\",\"status\":\"DONE\"}"]}""")!!.error!!,
                   "Failed to parse steps from JSON")
    host.call("save_plan_steps", twoSteps)
    assertEquals("Task with ID '7' not found.", host.call("get_task_details", """{"task_id": "7"}""")!!.error)
    assertEquals("Task with ID '7' not found.", host.call("update_task", """{"task_id": "7", "status": "BLOCKED", "detailed_updates": ""}""")!!.error)
    // The declared methods' arguments: missing ones, enum values and lists are checked by name.
    assertEquals("Missing argument status", host.call("update_task", """{"task_id": "1", "detailed_updates": ""}""")!!.error)
    // DONE is not a status update_task accepts; this file uses COMPLETED and BLOCKED.
    assertContains(host.call("update_task", """{"task_id": "1", "status": "DONE", "detailed_updates": ""}""")!!.error!!, "Invalid argument status")
    assertContains(host.call("save_plan_steps", """{"steps": "one"}""")!!.error!!, "Invalid argument steps")
    @Suppress("UNCHECKED_CAST")
    val tool = host.tool("update_task") as Tool<JsonObject>
    assertEquals("Updating task 7", tool.getRunningDisplayText(Json.parseToJsonElement("""{"task_id": "7"}""").jsonObject))
  }

  @Test
  fun `next task is the first unfinished step, with blocked steps before it and a later running step as context`() {
    val host = TestProject().host()
    // Steps: a is BLOCKED, b has no status, and c is IN_PROGRESS. Saving reports c as also in
    // progress. The next task is b, the first unfinished step, with a listed as blocked before it.
    val saved = host.call("save_plan_steps", """{"steps": ["{\"id\":\"a\",\"description\":\"A\",\"status\":\"BLOCKED\"}", "{\"id\":\"b\",\"description\":\"B\"}", "{\"id\":\"c\",\"description\":\"C\",\"status\":\"IN_PROGRESS\"}"]}""")!!
    assertContains(saved.status!!, "\"alsoInProgress\":[{\"id\":\"c\"")
    val next = step(host.call("pick_next_task", "{}")!!.status)
    assertEquals("b", next["nextTask"].asJsonObject["id"].asString)
    assertEquals("a", next["blockedBefore"].asJsonArray[0].asJsonObject["id"].asString)
    // Blocking a step records its duration and moves on to the next unfinished one.
    val blocked = host.call("update_task", """{"task_id": "b", "status": "BLOCKED", "detailed_updates": "waits on design"}""")!!.status!!
    assertEquals("Task b updated successfully.", blocked)
    assertEquals("c", step(host.call("pick_next_task", "{}")!!.status)["nextTask"].asJsonObject["id"].asString)
  }

  @Test
  fun `plan markdown keeps brief, criteria, durations and the running step's start time`() {
    val project = TestProject()
    val tools = PlanTools()
    val host = project.host()
    val context = ToolContext(project = host.project, invocationContext = host.invocationContext)
    tools.saveProjectDescription("Weather app")
    // The brief is written with its line break and indentation removed, so the file holds Goal**:
    // show the week.
    tools.saveProjectBrief("Goal\n  **: show the week")
    tools.savePlanSteps(context, listOf("""{"id":"1","description":"UI: screens","acceptanceCriteria":["Week view","Day view"],"durationMillis":3725000}""",
                                        """{"id":"2","description":"Data","status":"BLOCKED","detailedUpdates":"no API key","durationMillis":45000}"""))
    // Copies of the steps as saved, compared later with the reloaded plan.
    val before = tools.currentPlan!!.steps.map { it.copy() }
    assertEquals(3725000L + 45000L, tools.currentPlan!!.steps.sumOf { it.durationMillis ?: 0 })
    val text = File(project.dir, ".agent/plan.md").readText()
    assertContains(text, "# Project Plan: Weather app\n\n## Project Brief\n\nGoal**: show the week")
    // 3,725,000 ms plus 45,000 ms is 3,770 s, which is 3,600 s + 120 s + 50 s, or 1h 2m 50s.
    assertContains(text, "**Total Duration:** 1h 2m 50s")
    // A StartTime line appears because saving starts step 1, the first step that is not blocked.
    assertContains(text, "- **StartTime:** ")

    val reloaded = PlanTools()
    assertEquals("Successfully reloaded and synced the plan.", reloaded.reloadPlan(context).status)
    assertEquals("Weather app", reloaded.currentPlan!!.projectDescription)
    assertEquals("Goal**: show the week", reloaded.currentPlan!!.projectBrief)
    // Start times are written to the second, and only for the running step.
    assertEquals(before.map { it.copy(startTimeMillis = it.startTimeMillis?.let { t -> t / 1000 * 1000 }) }, reloaded.currentPlan!!.steps)
    // 1h 2m 5s is 3,600 + 120 + 5 = 3,725 s, which is step 1's duration.
    assertEquals(3725000L, reloaded.parseDuration("1h 2m 5s"))
    assertNull(reloaded.parseDuration("N/A"))
  }
}
