/*
 * Keeps a mutable in-memory project plan of ordered steps and exposes tool functions that save
 * steps, pick the next task, read or update a task and reload the plan. Each tool that changes the
 * plan calls handlePlanChange, which notes a summary into memory when a MemoryTools is given,
 * rewrites plan.md under the first content root and opens it in the editor. reloadPlan parses that
 * same markdown back, so generateMarkdown and parsePlanFromMarkdown must agree on headings and
 * field labels. When the new UI plan flag is on, step states are also pushed to PlanManager under
 * the invocation's session id.
 */
package com.android.studio.ml.npa.tools

import androidx.annotation.VisibleForTesting
import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.tools.DeclarativeToolSet
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolFunction
import com.google.aiplugin.agents.tools.plan.Plan
import com.google.aiplugin.agents.tools.plan.PlanManager
import com.google.aiplugin.agents.tools.plan.PlanStepState
import com.google.gson.Gson
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * When globalMemory is null, plan changes are only written to disk and never noted into memory;
 * prefix names the tool set and is reused as the note prefix.
 */
class PlanTools(
  private val globalMemory: MemoryTools? = null,
  private val prefix: String = "planner",
) : DeclarativeToolSet(prefix) {
  /**
   * Null until a description, brief or steps are saved or a plan is reloaded; the tools return an
   * error or fallback text while it is null.
   */
  var currentPlan: ProjectPlan? = null
  /**
   * Session id from the last savePlanSteps or successful reloadPlan call that carried one; it is
   * only used as the PlanManager key when a whole UI plan is added.
   */
  var taskId: String? = null

  /**
   * Order matters: memory is noted first, then the file is written, and the editor opening is
   * queued only for a file that was written. Returns null when there is no plan or the write
   * failed.
   */
  fun handlePlanChange(context: ToolContext): VirtualFile? {
    if (globalMemory != null) {
      val planSummary = getPlanSummary()
      if (planSummary != null) globalMemory.noteDown(context, "Project plan", planSummary, true, prefix = prefix)
    }
    val planFile = updatePlanFile(context)
    planFile?.let {
      // invokeLater defers opening to the application's UI thread, so this method returns without
      // waiting for the editor.
      ApplicationManager.getApplication()
        .invokeLater { FileEditorManager.getInstance(context.project).openFile(it, true) }
    }
    return planFile
  }

  /**
   * Creates a plan with an empty brief and no steps if none exists, otherwise replaces only the
   * description; nothing is written to disk until the next handlePlanChange.
   */
  fun saveProjectDescription(projectDescription: String) {
    if (currentPlan == null) {
      currentPlan = ProjectPlan(projectDescription, "", emptyList())
    } else {
      currentPlan!!.projectDescription = projectDescription
    }
  }

  fun saveProjectBrief(projectBrief: String) {
    // Joins a label's colon back onto the previous line, together with any asterisks before it,
    // e.g. "Goal\n  **: x" becomes "Goal**: x" and "Name \n: y" becomes "Name: y".
    val cleanedProjectBrief = projectBrief.replace(Regex("\\s*\\n\\s*(\\**):"), "$1:")
    if (currentPlan == null) {
      currentPlan = ProjectPlan("", cleanedProjectBrief, emptyList())
    } else {
      currentPlan!!.projectBrief = cleanedProjectBrief
    }
  }

  @ToolFunction(
    name = "save_plan_steps",
    displayText = "Saving the project plan steps",
    description =
      """
          Saves the steps for a project plan. Also returns next pending task from current plan.

          Args:
            steps: A list of strings, where each string is a JSON object representing a single plan step.
                   Each JSON object must conform to the PlanStep structure:
                   - id: (String) A unique identifier for the step.
                   - description: (String) A detailed description of the task.
                   - status: (String, optional) The current status of the task. Defaults to PENDING.
                             Possible values: PENDING, IN_PROGRESS, COMPLETED, BLOCKED.
                   - detailedUpdates: (String, optional) Any detailed updates or notes for the task.
                   - acceptanceCriteria: (List<String>, optional) A list of conditions that must be met for the step to be considered complete.

                   Example of a single step string:
                   '{"id":"1","description":"Set up the project repository","status":"PENDING","acceptanceCriteria":["Repo is created on GitHub","README.md is present"]}'
          """,
  )
  /**
   * Every string is decoded on its own, and one bad step aborts the whole save, leaving the
   * existing plan and taskId untouched.
   */
  fun savePlanSteps(context: ToolContext, steps: List<String>): Response {
    val newPlanSteps: List<PlanStep> =
      try {
        steps.map { Json.decodeFromString(PlanStep.serializer(), it) }
      } catch (e: SerializationException) {
        return Response(error = "Failed to parse steps from JSON: ${e.message}")
      } catch (e: Exception) {
        // Catches anything else thrown while decoding, so a failed save never replaces the plan
        // with a partial list.
        return Response(error = "Failed to parse plan steps: $e: ${e.message}")
      }

    // The id follows the session that saves the steps, which the step updates and clearing use.
    context.invocationContext?.sessionId?.let { taskId = it }
    // A plan created here starts with an empty description and brief.
    if (currentPlan == null) {
      currentPlan = ProjectPlan("", "", newPlanSteps)
    } else {
      // Preserve durations for steps that already existed in the plan.
      val oldStepsById = currentPlan!!.steps.associateBy { it.id }
      newPlanSteps.forEach { newStep ->
        val oldStep = oldStepsById[newStep.id]
        // Inherit the old duration when the new step doesn't provide one.
        if (oldStep != null && newStep.durationMillis == null) {
          newStep.durationMillis = oldStep.durationMillis
        }
      }
      // The whole list is replaced, so steps missing from the new list are dropped and order
      // follows the new list.
      currentPlan!!.steps = newPlanSteps
    }
    // The file is written before getNextTask, which may mark the first pending step IN_PROGRESS
    // and write it again.
    val planFile = handlePlanChange(context)
    var responseStr = "Plan saved successfully."
    // A missing file only logs a warning; the save still reports success because the in-memory
    // plan was updated.
    if (planFile == null) {
      Logger.getInstance(PlanTools::class.java).warn("${responseStr}\n plan.md file was not created/updated.")
    }
    // This call mutates the plan: the first PENDING step becomes IN_PROGRESS with a start time.
    val nextTask = getNextTask(context)
    if (nextTask.error == null)
      responseStr += "\n Here is the next task " + nextTask.status
    else responseStr += "\n Could not fetch next task - error:  " + nextTask.error
    // The UI plan is built after getNextTask, so it already shows the step just moved to
    // IN_PROGRESS as ongoing.
    if (StudioBotFlags.getInstance().isNewProjectAgentUiPlanEnabled) {
      taskId?.let { PlanManager.addPlan(it, createUIPlan(currentPlan!!)) }
    }
    return Response(responseStr)
  }

  /**
   * Read-only lookup under the first content root; returns null when there is no content root or
   * no agent directory, and never creates it.
   */
  private fun findPlanDirectory(context: ToolContext): VirtualFile? {
    val projectRootManager = ProjectRootManager.getInstance(context.project)
    val projectBaseDir = projectRootManager.contentRoots.firstOrNull() ?: return null
    return projectBaseDir.findChild(AGENT_DIR_NAME)
  }

  private fun getOrCreatePlanDirectory(context: ToolContext): VirtualFile? {
    val projectRootManager = ProjectRootManager.getInstance(context.project)
    val projectBaseDir = projectRootManager.contentRoots.firstOrNull() ?: return null

    return try {
      // Creating a directory changes the VFS, so it runs inside a write action; computeAndWait
      // blocks until it finishes and rethrows its IOException.
      WriteAction.computeAndWait<VirtualFile, IOException> {
        projectBaseDir.findChild(AGENT_DIR_NAME) ?: projectBaseDir.createChildDirectory(this, AGENT_DIR_NAME)
      }
    } catch (e: IOException) {
      Logger.getInstance(PlanTools::class.java).warn("Failed to create or find .agent directory", e)
      null
    }
  }

  /**
   * The markdown is built before entering the write action, and plan.md is overwritten in full on
   * every call.
   */
  @VisibleForTesting
  internal fun updatePlanFile(context: ToolContext): VirtualFile? {
    if (currentPlan == null) return null
    val planFileContent = generateMarkdown(currentPlan!!)
    return getOrCreatePlanDirectory(context)?.let { planDir ->
      try {
        WriteAction.computeAndWait<VirtualFile, IOException> {
          planDir
            .findOrCreateChildData(this, PLAN_FILE_NAME)
            .also { planFile ->
              VfsUtil.saveText(planFile, planFileContent)
              // The exclusion file is rewritten on every call with the plan file name as its only
              // content.
              val aiExcludeFile = planDir.findOrCreateChildData(this, ".aiexclude")
              VfsUtil.saveText(aiExcludeFile, PLAN_FILE_NAME)
            }
        }
      } catch (e: IOException) {
        Logger.getInstance(PlanTools::class.java).warn("Failed to write plan.md file", e)
        null
      }
    }
  }

  @ToolFunction(
    name = "reload_plan",
    displayText = "Reloading plan from disk",
    description =
      """
      Reloads a previously persisted project plan from disk, overwriting the current in-memory plan.
      """,
  )
  /**
   * On success the whole in-memory plan is replaced, so steps, statuses and durations not in the
   * file are lost.
   */
  fun reloadPlan(context: ToolContext): Response {
    val planDirectory = findPlanDirectory(context)
    val planFile = planDirectory?.findChild(PLAN_FILE_NAME)

    // A missing directory or file returns an error and leaves the current plan as it was.
    if (planFile == null || !planFile.exists()) return Response(error = "No plan saved yet.")

    return try {
      val content = VfsUtil.loadText(planFile)
      val reloadedPlan = parsePlanFromMarkdown(content)
      // Null here means the three headings were not found or parsing threw; the current plan stays
      // unchanged.
      if (reloadedPlan != null) {
        currentPlan = reloadedPlan
        context.invocationContext?.sessionId?.let { taskId = it }
        if (StudioBotFlags.getInstance().isNewProjectAgentUiPlanEnabled) {
          taskId?.let { PlanManager.addPlan(it, createUIPlan(currentPlan!!)) }
        }
        // Rewrites plan.md from the parsed plan, so the file ends up in the layout
        // generateMarkdown produces.
        handlePlanChange(context)
        Response("Successfully reloaded and synced the plan.")
      } else {
        Response(error = "Failed to load plan.")
      }
    } catch (e: IOException) {
      Logger.getInstance(PlanTools::class.java).warn("Failed to read $PLAN_FILE_NAME file: ${e.message}")
      Response(error = "Failed to load plan.")
    }
  }

  /**
   * Negative input gives "N/A", anything under one second gives "0s", and zero units are left out.
   * E.g. 3725000 ms gives "1h 2m 5s", 3600000 gives "1h" after the trailing space is trimmed, and
   * hours never wrap, so 90000000 gives "25h".
   */
  private fun formatDuration(millis: Long): String {
    if (millis < 0) return "N/A"
    if (millis / 1000 < 1) return "0s"

    val hours = TimeUnit.MILLISECONDS.toHours(millis)
    val minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60
    val seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60

    val sb = StringBuilder()
    if (hours > 0) sb.append("${hours}h ")
    if (minutes > 0) sb.append("${minutes}m ")
    if (seconds > 0 || sb.isEmpty()) sb.append("${seconds}s")

    return sb.toString().trim()
  }

  @VisibleForTesting
  internal fun parseDuration(durationStr: String): Long? {
    val hRegex = Regex("(\\d+)\\s*h")
    val mRegex = Regex("(\\d+)\\s*m")
    val sRegex = Regex("(\\d+)\\s*s")

    if (
      !durationStr.contains(hRegex) && !durationStr.contains(mRegex) && !durationStr.contains(sRegex)
    ) {
      // Text without any digit-and-unit pair, such as "N/A", has no duration.
      return null
    }

    return try {
      val hours = hRegex.find(durationStr)?.groupValues?.get(1)?.toLong() ?: 0L
      val minutes = mRegex.find(durationStr)?.groupValues?.get(1)?.toLong() ?: 0L
      val seconds = sRegex.find(durationStr)?.groupValues?.get(1)?.toLong() ?: 0L
      (hours * 3600 + minutes * 60 + seconds) * 1000
    } catch (e: NumberFormatException) {
      // Thrown when the digits don't fit into a Long.
      null
    }
  }

  /**
   * Second precision in the system zone with the zone name appended, so parseTimestamp can recover
   * the instant; the milliseconds are dropped, so a reloaded start time may be up to 999 ms early.
   */
  private fun formatTimestamp(millis: Long): String {
    val formatter =
      DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss z", Locale.US)
        .withZone(ZoneId.systemDefault())
    return formatter.format(Instant.ofEpochMilli(millis))
  }

  private fun parseTimestamp(timestampStr: String): Long? {
    // This formatter has no zone of its own, so Instant::from depends on the zone name inside the
    // text.
    val formatter = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss z", Locale.US)
    return try {
      formatter.parse(timestampStr, Instant::from).toEpochMilli()
    } catch (e: DateTimeParseException) {
      // Fall back to plain epoch milliseconds.
      timestampStr.toLongOrNull()
    }
  }

  /**
   * Mirrors generateMarkdown; lines it cannot match are ignored, and the Total Duration line
   * before the first step header is never read.
   */
  private fun parsePlanFromMarkdown(content: String): ProjectPlan? {
    return try {
      // Lazy groups split the text at the three headings: the description runs up to "## Project
      // Brief", the brief up to "## Implementation Steps", and everything after is the steps
      // block.
      val projectPlanRegex =
        Regex(
          "#\\s*Project Plan:\\s*(.*?)\\s*##\\s*Project Brief\\s*(.*?)\\s*##\\s*Implementation Steps\\s*(.*)",
          setOf(RegexOption.DOT_MATCHES_ALL),
        )
      // Returns null when any of the three headings is missing.
      val match = projectPlanRegex.find(content.trim()) ?: return null
      val (projectDescription, projectBrief, stepsStr) = match.destructured

      // Each step runs from a "###" header line to the next "\n###" or the end of the block.
      val stepRegex = Regex("###\\s*(.*?)\\n(.*?)(?=\\n###|$)", setOf(RegexOption.DOT_MATCHES_ALL))
      val steps =
        stepRegex
          .findAll(stepsStr)
          .mapNotNull { stepMatch ->
            val header = stepMatch.groupValues[1].trim()
            val details = stepMatch.groupValues[2].trim()

            // The header has the form "<id>: <description>".
            val headerParts = header.split(":", limit = 2).map { it.trim() }
            // A header without a colon is skipped with no warning.
            if (headerParts.size < 2) return@mapNotNull null
            val id = headerParts[0]
            val description = headerParts[1]

            // Use regex to find the different sections within the details block.
            val statusRegex = Regex("-\\s*\\*\\*Status:\\*\\*\\s*(.*)")
            val updatesRegex = Regex("-\\s*\\*\\*Updates:\\*\\*\\s*(.*)")
            val durationRegex = Regex("-\\s*\\*\\*Duration:\\*\\*\\s*(.*)")
            val startTimeRegex = Regex("-\\s*\\*\\*StartTime:\\*\\*\\s*(.*)")
            // Capture multi-line acceptance criteria without including subsequent fields.
            val acceptanceCriteriaRegex =
              Regex(
                "-\\s*\\*\\*Acceptance Criteria:\\*\\*\\s*\\n((?:[ \\t]+-(?![ \\t]*\\*\\*(?:Duration|Status|Updates|StartTime):).*\\n?)*)"
              )

            val statusStr = statusRegex.find(details)?.groupValues?.get(1)?.trim()
            val updates = updatesRegex.find(details)?.groupValues?.get(1)?.trim()
            val durationStr = durationRegex.find(details)?.groupValues?.get(1)?.trim()
            val startTimeStr = startTimeRegex.find(details)?.groupValues?.get(1)?.trim()
            val acceptanceCriteriaBlock =
              acceptanceCriteriaRegex.find(details)?.groupValues?.get(1)?.trim()

            val acceptanceCriteria =
              if (acceptanceCriteriaBlock != null) {
                acceptanceCriteriaBlock
                  .lines()
                  .mapNotNull { line ->
                    // Return the line content without the bullet, or null if it's now empty.
                    line.trim().removePrefix("-").trim().ifEmpty { null }
                  }
              } else {
                emptyList<String>()
              }

            // Unreadable values such as "N/A" give a null duration instead of failing the step.
            val durationMillis = durationStr?.let { parseDuration(it) }
            // StartTime is only written for IN_PROGRESS steps, so other steps come back with a
            // null start time.
            val startTimeMillis = startTimeStr?.let { parseTimestamp(it) }

            // Status is the one required field; TaskStatus.valueOf throws on unknown text, and the
            // outer catch then discards the whole plan rather than one step.
            if (statusStr != null) {
              PlanStep(
                id = id,
                description = description,
                status = TaskStatus.valueOf(statusStr),
                detailedUpdates = updates,
                acceptanceCriteria = acceptanceCriteria,
                startTimeMillis = startTimeMillis,
                durationMillis = durationMillis,
              )
            } else {
              // Log a warning if a step header was found but key details were missing.
              Logger.getInstance(PlanTools::class.java)
                .warn(
                  "Failed to parse step, missing fields. Details: ID: $id, Header: $header"
                )
              null
            }
          }
          .toList()

      // Description and brief are trimmed; steps skipped above simply do not appear.
      ProjectPlan(projectDescription.trim(), projectBrief.trim(), steps)
    } catch (e: Exception) {
      Logger.getInstance(PlanTools::class.java)
        .warn("Failed to parse markdown content into a ProjectPlan", e)
      null
    }
  }

  /**
   * Any change to headings, labels or the indentation of criteria must also be made in
   * parsePlanFromMarkdown, or reloaded plans will lose fields.
   */
  private fun generateMarkdown(plan: ProjectPlan): String {
    return buildString {
      appendLine("# Project Plan: ${plan.projectDescription}")
      appendLine()
      appendLine("## Project Brief")
      appendLine()
      appendLine(plan.projectBrief)
      appendLine()
      appendLine("## Implementation Steps")

      // Steps without a duration count as 0, and the total line is omitted when the sum is 0.
      val totalDurationMillis = plan.steps.sumOf { it.durationMillis ?: 0L }
      if (totalDurationMillis > 0) {
        appendLine("**Total Duration:** ${formatDuration(totalDurationMillis)}")
      }
      appendLine()

      plan.steps.forEach { step ->
        appendLine("### ${step.id}: ${step.description}")
        appendLine("- **Status:** ${step.status}")
        if (step.detailedUpdates != null) {
          appendLine("- **Updates:** ${step.detailedUpdates}")
        }
        if (step.acceptanceCriteria.isNotEmpty()) {
          appendLine("- **Acceptance Criteria:**")
          step.acceptanceCriteria.forEach { criterion -> appendLine("  - $criterion") }
        }
        step.durationMillis?.let { appendLine("- **Duration:** ${formatDuration(it)}") }
        step.startTimeMillis?.let {
          // Only a running step keeps its start time in the file, so its timer survives a reload.
          if (step.status == TaskStatus.IN_PROGRESS) {
            appendLine("- **StartTime:** ${formatTimestamp(it)}")
          }
        }
        appendLine()
      }
    }
  }

  @ToolFunction(
    name = "pick_next_task",
    displayText = "Fetching the next task from the plan",
    description =
      """
      Fetch details of the next pending task from the current plan.
      Marks the task status as IN_PROGRESS and starts a timer for its duration.
      Returns errors if pan or steps are empty.
      Returns errors if current task is not complete.
    """,
  )
  /**
   * Picks the first step in list order that is PENDING or IN_PROGRESS, so an earlier IN_PROGRESS
   * step is returned again without restarting its timer.
   */
  fun getNextTask(context: ToolContext): Response {
    val plan =
      currentPlan
        ?: return Response(
          error = "No plan saved. Please create and save a plan."
        )

    val steps =
      plan.steps
        ?: return Response(
          error = "No steps inside the plan. Save a plan with steps",
        )

    if (steps.isEmpty())
      return Response(
        error = "No steps inside the plan.",
      )

    val nextTask =
      steps.find { it.status == TaskStatus.PENDING || it.status == TaskStatus.IN_PROGRESS }

    // Every step is COMPLETED or BLOCKED here, so BLOCKED counts as finished and the UI plan for
    // this session is cleared.
    if (nextTask == null) {
      if (StudioBotFlags.getInstance().isNewProjectAgentUiPlanEnabled) {
        context.invocationContext?.sessionId?.let { PlanManager.clearPlan(it) }
      }
      return Response("All tasks are complete!")
    }
    // Check for any other steps that are IN_PROGRESS. This is not an error condition,
    // but can be useful information. Computed before the next task's status changes.
    val firstPendingIndex = steps.indexOfFirst { it.status == TaskStatus.PENDING }
    val firstInProgressIndex = steps.indexOfFirst { it.status == TaskStatus.IN_PROGRESS }

    // Start timer only when a PENDING task is picked for the first time.
    // If called again as an IN_PROGRESS task, we don't reset the timer.
    if (nextTask.status == TaskStatus.PENDING) {
      nextTask.status = TaskStatus.IN_PROGRESS
      nextTask.startTimeMillis = System.currentTimeMillis()
      if (StudioBotFlags.getInstance().isNewProjectAgentUiPlanEnabled) {
        context.invocationContext?.sessionId?.let {
          PlanManager.updateStepState(it, nextTask.id, PlanStepState.ONGOING)
        }
      }
      // The file is rewritten only when a step actually changed state.
      handlePlanChange(context)
    }

    // Gather context for the task
    val completedSteps = steps.takeWhile { it != nextTask }
    val contextSteps = completedSteps.filter { it.status == TaskStatus.BLOCKED }

    val inProgressSteps = mutableListOf<PlanStep>()
    // If there was a pending task, and an in-progress task comes after it,
    // that's a sign of a non-sequential plan. Report it for context.
    if (firstPendingIndex != -1 && firstInProgressIndex > firstPendingIndex) {
      val otherInProgressTask = steps[firstInProgressIndex]
      if (otherInProgressTask != nextTask) {
        inProgressSteps.add(otherInProgressTask)
      }
    }

    // Build the response map with the main task
    val responseMap = mutableMapOf<String, Any>("nextTask" to nextTask)

    // Add the in-progress tasks if any were found
    if (inProgressSteps.isNotEmpty()) {
      responseMap["alsoInProgress"] = inProgressSteps
    }

    // Add the blocked context if available
    if (contextSteps.isNotEmpty()) {
      responseMap["blockedBefore"] = contextSteps
    }

    // The JSON holds nextTask plus alsoInProgress and blockedBefore only when they are non-empty;
    // Gson serializes the steps by their fields.
    return Response(Gson().toJson(responseMap))
  }

  @ToolFunction(
    name = "get_task_details",
    displayText = "Fetching task details for task {task_id}",
    description =
      """
      Fetch details of a specific task from the current plan.

      Args:
        task_id: The ID of the task to retrieve.
      """,
  )
  /**
   * Read-only; with duplicate ids the first matching step is returned.
   */
  fun getTaskDetails(context: ToolContext, task_id: String): Response {
    val plan =
      currentPlan
        ?: return Response(
          error = "No plan saved. Please create and save a plan.",
        )
    val task =
      plan.steps.find { it.id == task_id }
        ?: return Response(
          error = "Task with ID '$task_id' not found."
        )
    return Response(Gson().toJson(task))
  }

  @ToolFunction(
    name = "update_task",
    displayText = "Updating task {task_id}",
    description =
      """
      Updates the task with details and status. Also returns next task to execute from current plan.
      If the task is completed or blocked, its execution duration is calculated and saved.
      Args:
        task_id: The ID of the task to update.
        status: The new status of the task.
        detailed_updates: Any detailed updates or notes for the task.
      """,
  )
  fun updateTask(
    context: ToolContext,
    task_id: String,
    status: TaskStatus,
    detailed_updates: String,
  ): Response {
    val plan =
      currentPlan
        ?: return Response(
          error = "No plan saved. Please create and save a plan.",
        )
    val task =
      plan.steps.find { it.id == task_id }
        ?: return Response(
          error = "Task with ID '$task_id' not found."
        )

    // If the task was in progress and is now being marked complete or blocked, calculate its duration.
    if (
      (status == TaskStatus.COMPLETED || status == TaskStatus.BLOCKED) &&
        task.status == TaskStatus.IN_PROGRESS
    ) {
      // Time is only added when leaving IN_PROGRESS for COMPLETED or BLOCKED with a start time
      // set. E.g. a start of 1000000, a now of 1090000 and a prior 30000 gives 120000, and the
      // start is cleared so a later update adds nothing.
      task.startTimeMillis?.let { start ->
        val elapsedMillis = System.currentTimeMillis() - start
        // Add to existing duration if any, or set it.
        task.durationMillis = (task.durationMillis ?: 0L) + elapsedMillis
        // Reset start time to prevent re-calculating.
        task.startTimeMillis = null
      }
    }

    // Set after the duration check, which reads the old status; setting IN_PROGRESS here starts no
    // timer, as only getNextTask does that.
    task.status = status
    if (StudioBotFlags.getInstance().isNewProjectAgentUiPlanEnabled) {
      context.invocationContext?.sessionId?.let {
        PlanManager.updateStepState(it, task.id, getUiPlanStepStatus(task.status))
      }
    }
    // Replaces any earlier updates text rather than appending to it.
    task.detailedUpdates = detailed_updates
    var responseStr = "Task $task_id updated successfully."
    // Runs for every status and may start the next pending step, even the same task when it was
    // set back to PENDING, though its text is only reported on COMPLETED.
    val nextTask = getNextTask(context)
    if (status == TaskStatus.COMPLETED) {
      if (nextTask.error == null) {
        responseStr += "\n Here is the next task " + nextTask.status
      } else {
        responseStr += "\n Could not fetch next task - error:  " + nextTask.error
      }
    }
    // Written after getNextTask so the file holds both this update and any step that getNextTask
    // started.
    handlePlanChange(context)
    return Response(responseStr)
  }

  /**
   * Lists steps in order until the first PENDING one, so later steps are not listed even if
   * completed, and the remaining count is the total minus the listed steps.
   */
  fun getPlanSummary(): String {
    if (currentPlan == null) return "No plan saved."

    val steps = currentPlan!!.steps
    if (steps.isEmpty()) return "Plan has no steps."

    val totalSteps = steps.size
    var completedSteps = 0
    var lastCompletedStep: PlanStep? = null
    var currentStep: PlanStep? = null

    val summary = buildString {
      appendLine("\uD83D\uDCCB Project Summary")
      appendLine("Project: ${currentPlan!!.projectDescription}")
      appendLine("Requirements: ${currentPlan!!.projectBrief}")
      appendLine()
      appendLine("Progress so far:")

      for (step in steps) {
        // E.g. [COMPLETED, IN_PROGRESS, PENDING, COMPLETED] lists two steps and reports "2 steps
        // remaining".
        if (step.status == TaskStatus.PENDING) break

        completedSteps++
        appendLine("${step.id} [${step.status}]")
        appendLine(" - Description: ${step.description}")
        appendLine(" - Detailed updates: ${step.detailedUpdates}")
        appendLine(" - Acceptance criteria: ${step.acceptanceCriteria}")

        // Later matches overwrite earlier ones, so the last listed IN_PROGRESS and COMPLETED steps
        // win; BLOCKED steps are listed but set neither.
        if (step.status == TaskStatus.IN_PROGRESS) currentStep = step
        else if (step.status == TaskStatus.COMPLETED) lastCompletedStep = step
      }

      appendLine()
      appendLine("${totalSteps - completedSteps} steps remaining.")

      lastCompletedStep?.let { appendLine("Last completed task: ${it.id}") }

      currentStep?.let { cs ->
        appendLine("Current in progress: ${cs.id} \u2192 ${cs.description}")
        cs.detailedUpdates?.let { appendLine("Detailed updates: $it") }
        if (cs.acceptanceCriteria.isNotEmpty()) {
          appendLine("Acceptance criteria: ${cs.acceptanceCriteria}")
        }
      }
    }

    // trimEnd drops the trailing newline left by the last appendLine.
    return summary.trimEnd()
  }

  private fun createUIPlan(memoryPlan: ProjectPlan): Plan {
    return Plan(
      memoryPlan.steps.map {
        // The fully qualified name separates the UI plan step type from this package's PlanStep.
        com.google.aiplugin.agents.tools.plan.PlanStep(it.id, it.description, getUiPlanStepStatus(it.status))
      }
    )
  }

  private fun getUiPlanStepStatus(status: TaskStatus): PlanStepState {
    return when (status) {
      // BLOCKED shows as DONE, matching getNextTask, which treats blocked steps as finished.
      TaskStatus.BLOCKED -> PlanStepState.DONE
      TaskStatus.COMPLETED -> PlanStepState.DONE
      TaskStatus.IN_PROGRESS -> PlanStepState.ONGOING
      TaskStatus.PENDING -> PlanStepState.PLANNED
    }
  }

  companion object {
    /**
     * Looked up or created under the project's first content root only.
     */
    private const val AGENT_DIR_NAME = ".agent"
    private const val PLAN_FILE_NAME = "plan.md"
  }
}
