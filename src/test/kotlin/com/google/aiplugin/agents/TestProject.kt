/*
 * Builds a throwaway project folder from path and text pairs and hands out Host instances over it.
 * Every line any of those hosts prints goes into the shared output, which tests read and clear.
 */
package com.google.aiplugin.agents

import com.intellij.idea.Host
import com.intellij.openapi.project.ProjectImpl
import com.intellij.openapi.util.Disposer
import java.io.File
import java.nio.file.Files

/** A scratch project folder with files, opened in the start's [Host]; [answers] are typed at permission prompts. */
class TestProject(vararg files: Pair<String, String>) {
  /**
   * The canonical path keeps paths built by path() equal to paths the tools report, even when the
   * temp folder lies behind a symlink.
   */
  val dir: File = Files.createTempDirectory("project").toFile().canonicalFile
  val output = StringBuilder()

  init {
    files.forEach { (path, text) -> File(dir, path).apply { parentFile.mkdirs() }.writeText(text) }
  }

  fun path(relative: String = "") = File(dir, relative).path

  fun git(vararg args: String) {
    // The -c identity options let commits succeed on machines with no git user configured. A
    // nonzero exit fails with git's error text.
    val process = ProcessBuilder(listOf("git", "-c", "user.email=t@t", "-c", "user.name=t", *args)).directory(dir).start()
    check(process.waitFor() == 0) { process.errorStream.bufferedReader().readText() }
  }

  fun host(answers: String = ""): Host {
    val project = ProjectImpl(dir.path)
    Disposer.register({ dir.deleteRecursively() }, project)
    // Each call gives a new project over the same folder. Lines of answers are read in turn at
    // permission prompts.
    return Host(project, answers.reader().buffered()) { output.appendLine(it) }
  }
}
