/*
 * Sets up a real editor over a one-file scratch project for the next-edit prediction tests. It
 * also provides edt and waitFor, which the editor tests use to touch the editor on the Swing
 * thread and to poll for asynchronous results. Initializers run in declaration order. So the
 * properties are set and the file opened in init before the fields below read the editor that the
 * open selected.
 */
package com.google.tools.aiplugin.editor

import com.google.aiplugin.agents.TestProject
import com.google.tools.aiplugin.editor.predictionservices.PredictionService
import com.google.tools.aiplugin.editor.predictionservices.session.NextEditPredictionControlSession
import com.intellij.idea.ModelServer
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager
import javax.swing.KeyStroke
import javax.swing.SwingUtilities

/** The start with [text] open as Scratch.kt in its editor (in no window), predicting from the model at [baseUrl]. */
class EditorFixture(text: String, baseUrl: String = ModelServer.start()) : AutoCloseable {
  private val testProject = TestProject("Scratch.kt" to text)
  val host = testProject.host()
  val project = host.project

  init {
    // These system properties stay set in the JVM after the fixture closes, until another fixture
    // overwrites them.
    System.setProperty("studiobot.prediction.url", baseUrl)
    System.setProperty("studiobot.prediction.debounce", "50")
    host.open("Scratch.kt")
  }

  /**
   * This must stay below init, since it reads the editor opened there.
   */
  val editor = FileEditorManager.getInstance(project).selectedTextEditor as EditorImpl
  val document = editor.document
  val service = project.service<PredictionService>()
  /**
   * The text is read on the Swing thread on each access.
   */
  val text: String
    get() = edt { document.text }

  /** Replaces the first [old] after [after] with [new], as typing does, leaving the caret after it. */
  fun type(old: String, new: String, after: String = "") = edt {
    // With the default empty after, the search starts at 0, so the first occurrence of old in the
    // document is replaced.
    val start = document.text.indexOf(old, document.text.indexOf(after))
    document.replaceString(start, start + old.length, new)
    // The caret ends just after the new text, as it would after typing it.
    editor.caretModel.moveToOffset(start + new.length)
  }

  /** True when an action took the key, false when it goes on to typing. */
  fun press(key: String): Boolean = edt { editor.pressKey(KeyStroke.getKeyStroke(key)) }

  fun session(): NextEditPredictionControlSession? = edt { service.sessionOf(editor) }

  /**
   * Blocks up to 10 s until the editor has a session.
   */
  fun awaitSession() = waitFor { session() }

  /** The prediction widget's icon presentation, once shown. */
  fun widget(): StatusBarWidget.IconPresentation? =
    project.service<StatusBarWidgetsManager>().statusBar.getWidget("PredictionStatusBarWidget")?.getPresentation() as StatusBarWidget.IconPresentation?

  override fun close() = Disposer.dispose(project)
}

/**
 * Runs block on the Swing event thread and waits for it. runCatching carries a result or exception
 * back, so a failed assertion inside is rethrown in the calling thread. invokeAndWait must not be
 * called from the event thread itself.
 */
fun <T> edt(block: () -> T): T {
  var result: Result<T>? = null
  SwingUtilities.invokeAndWait { result = runCatching(block) }
  return result!!.getOrThrow()
}

/**
 * Polls every 20 ms for up to 10 s and returns the first value that is not null, so callers
 * express conditions with takeIf. On timeout it throws IllegalStateException.
 */
fun <T : Any> waitFor(value: () -> T?): T {
  val end = System.currentTimeMillis() + 10_000
  while (System.currentTimeMillis() < end) {
    value()?.let { return it }
    Thread.sleep(20)
  }
  error("timed out")
}
