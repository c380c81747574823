/*
 * Checks the plan tools and parsePlan. write_initial_plan stores a plan for the host's session.
 * complete_step marks the ongoing step done and replaces the rest with the remaining steps it is
 * given. parsePlan accepts several JSON shapes and returns null for others. Plans are read back
 * through PlanManager by session id.
 */
package com.google.aiplugin.agents

import com.google.aiplugin.agents.tools.plan.PlanManager
import com.google.aiplugin.agents.tools.plan.PlanStepState.DONE
import com.google.aiplugin.agents.tools.plan.PlanStepState.ONGOING
import com.google.aiplugin.agents.tools.plan.PlanStepState.PLANNED
import com.google.aiplugin.agents.tools.plan.parsePlan
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PlanToolsTest {
  @Test
  fun `write_initial_plan then complete_step update the session's plan`() {
    val host = TestProject().host()
    // The step JSON is escaped so it can sit as a string inside the plan argument; the \n between
    // steps is an escaped newline within that string.
    val steps = """[{\"id\": \"1\", \"description\": \"Read\"},\n{\"id\": \"2\", \"description\": \"Fix\"}, {\"id\": \"3\", \"description\": \"Test\"}]"""
    assertEquals("OK", host.call("write_initial_plan", """{"plan": "$steps"}""")!!.status)
    // Completing with only step 2 remaining drops step 3, marks step 1 done, and makes step 2
    // ongoing with its new description.
    host.call("complete_step", """{"remainingSteps": "[{\"id\": \"2\", \"description\": \"Fix it\"}]"}""")
    val plan = PlanManager.getPlan(host.invocationContext.sessionId)!!
    assertEquals(listOf("1" to DONE, "2" to ONGOING), plan.steps.map { it.id to it.state })
    assertEquals("Fix it", plan.steps[1].description)

    // An empty remaining list finishes the plan, so both steps are done.
    host.call("complete_step", """{"remainingSteps": ""}""")
    assertEquals(listOf(DONE, DONE), PlanManager.getPlan(host.invocationContext.sessionId)!!.steps.map { it.state })
    // Malformed plan JSON is rejected with an error.
    assertEquals("Invalid plan Json", host.call("write_initial_plan", """{"plan": "[{"}""")!!.error)
  }

  @Test
  fun `plans parse from arrays, step objects and strings`() {
    // A plain string step takes its position as id, here 1. An object step takes its id from the
    // step key and its state from state. The first step becomes ongoing.
    val plan = parsePlan("""{"steps": ["Read", {"step": "b", "description": "Fix", "state": "done"}]}""")!!
    assertEquals(listOf("1", "b"), plan.steps.map { it.id })
    assertEquals(listOf(ONGOING, DONE), plan.steps.map { it.state })
    // In a plain array, steps after the first stay planned.
    assertEquals(PLANNED, parsePlan("""[{"id": "1", "description": "a"}, {"id": "2", "description": "b"}]""")!!.steps[1].state)
    // An object without steps, or text that is not JSON, gives null.
    assertNull(parsePlan("""{"other": 1}"""))
    assertNull(parsePlan("not json"))
  }
}
