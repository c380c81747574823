/*
 * Drives next-edit suggestion sessions through a real editor and the local model server. Typing an
 * edit brings predictions, which become a session of controls. Tab jumps to, shows and accepts
 * them, Escape ends the session, and nearby typing ends it too. Tests observe through the
 * fixture's session, key presses and text, plus the editor's inlays, highlighters and popups, read
 * on the Swing thread. The last test builds a session by hand to check
 * SuggestionSessionInvalidator's edit window and its 2 s limit on virtual time.
 */
package com.google.tools.aiplugin.editor

import com.android.studio.ml.suggestion.controls.EditorSuggestionControlFactory
import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.google.tools.aiplugin.editor.prediction.PredictionEvent
import com.google.tools.aiplugin.editor.predictionservices.SuggestionSessionInvalidator
import com.google.tools.aiplugin.editor.predictionservices.session.NextEditPredictionControlSession
import com.intellij.icons.AllIcons
import com.intellij.openapi.editor.ComponentInlayRenderer
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import java.util.Collections
import javax.swing.JLabel
import javax.swing.JPanel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent

private val RENAME = "fun main() {\n  val count = 1\n  println(count)\n  val next = count + 1\n  println(next)\n  println(count)\n}\n"

class SuggestionSessionTest {
  @Test
  fun `a rename is suggested at the other uses, Tab shows and accepts each, then the session ends`() = EditorFixture(RENAME).use { f ->
    val events = Collections.synchronizedList(mutableListOf<PredictionEvent>())
    // UNDISPATCHED starts collecting right away in this thread, so the subscription exists before
    // the typing. The list is synchronized because collection goes on in the Default pool.
    val collecting = CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) { f.service.predictor.events.collect { events += it } }
    val widget = waitFor { f.widget() }
    f.type("count", "total")
    f.awaitSession()
    waitFor { events.lastOrNull() as? PredictionEvent.Success }
    collecting.cancel()
    // One prediction gives exactly these four events, in this order.
    assertEquals(listOf("Initiated", "LlmRequest", "LlmResponse", "Success"), events.map { it::class.simpleName })
    waitFor { widget.takeIf { it.tooltipText == "Next Edit Prediction Status: 3 edits predicted" } }
    assertEquals(AllIcons.General.GreenCheckmark, widget.icon)
    // Before the first Tab: the hint after the caret's line, and an arrow in the gutter at the target.
    edt {
      assertEquals("Tab to move to line 3", f.editor.inlayModel.inlays.single { it.isAfterLineEnd }.renderer.toString())
      val arrow = f.editor.markupModel.allHighlighters.single { it.gutterIconRenderer != null }
      assertEquals(2, f.document.getLineNumber(arrow.startOffset))
    }

    // The first Tab only moves the caret to the target line and shows the suggestion as a
    // component inlay. Nothing is accepted yet.
    assertTrue(f.press("TAB"))
    edt {
      assertEquals(2, f.document.getLineNumber(f.editor.caretModel.offset))
      assertTrue(f.editor.inlayModel.inlays.any { it.renderer is ComponentInlayRenderer<*> })
    }
    // Three more Tabs accept the three edits. After that there is no session, and Tab goes on to
    // typing.
    repeat(3) { assertTrue(f.press("TAB")) }
    assertEquals(RENAME.replace("count", "total"), f.text)
    assertNull(f.session())
    assertFalse(f.press("TAB"))
  }

  @Test
  fun `Escape ends the session and leaves the text, and without a session Tab and Escape go on to typing`() = EditorFixture(RENAME).use { f ->
    f.type("count", "total")
    f.awaitSession()
    val text = f.text
    // Tab shows a suggestion, and Escape then ends the session without applying it, so the text is
    // unchanged.
    assertTrue(f.press("TAB"))
    assertTrue(f.press("ESCAPE"))
    assertNull(f.session())
    assertEquals(text, f.text)
    assertFalse(f.press("ESCAPE"))
    assertFalse(f.press("TAB"))
  }

  @Test
  fun `typing next to a suggestion ends the session`() = EditorFixture(RENAME).use { f ->
    f.type("count", "total")
    f.awaitSession()
    f.type("(", "( ", after = "println")
    assertNull(f.session())
  }

  @Test
  fun `adjacent lines to fill are one suggestion, accepted at once`() = EditorFixture("fun items() {\n\n\n\n\n}\n").use { f ->
    f.type("{\n", "{\n  val item1 = 1")
    f.awaitSession()
    assertTrue(f.press("TAB"))
    assertTrue(f.press("TAB"))
    assertEquals("fun items() {\n  val item1 = 1\n  val item2 = 1\n  val item3 = 1\n  val item4 = 1\n}\n", f.text)
    assertNull(f.session())
  }

  @Test
  fun `a change over several lines is shown as a block and accepted`() = EditorFixture("fun items() {\n\n}\n").use { f ->
    f.type("{\n", "{\n  val item1 = 1")
    f.awaitSession()
    assertTrue(f.press("TAB"))
    val block = edt { f.editor.inlayModel.inlays.firstNotNullOf { it.renderer as? ComponentInlayRenderer<*> }.component }
    assertEquals("  val item3 = 1", ((block.getComponent(2) as JPanel).getComponent(0) as JLabel).text)
    assertTrue(f.press("TAB"))
    assertEquals("fun items() {\n  val item1 = 1\n  val item2 = 1\n  val item3 = 1\n}\n", f.text)
  }

  @Test
  fun `the jump balloon is on the bottom edge for a suggestion below and on the top edge for one above`() {
    val lines = (1..60).map { "  println($it)" }
    EditorFixture("fun main() {\n  val count = 1\n${lines.joinToString("\n")}\n  println(count)\n${lines.joinToString("\n")}\n}\n").use { f ->
      f.type("count", "total")
      f.awaitSession()
      assertTrue(f.press("TAB"))
      // The single popup aimed at the editor's content component, if any.
      fun balloon() = JBPopupFactory.getInstance().shown.singleOrNull { it.target?.component === f.editor.contentComponent }
      edt {
        // Right after Tab the target is on screen, so no balloon is shown.
        assertNull(balloon())
        // Scrolled to the top, the suggestion lies below the view. The balloon then points at the
        // bottom edge and opens above it.
        f.editor.scrollingModel.scrollTo(LogicalPosition(0, 0), ScrollType.CENTER)
        val area = f.editor.scrollingModel.visibleArea
        val bottom = assertNotNull(balloon())
        assertEquals(Balloon.Position.above, bottom.position)
        assertEquals(area.y + area.height, bottom.target!!.point.y)
        assertEquals("Tab: Jump to suggestion", ((bottom.content as JPanel).getComponent(0) as JLabel).text)
        f.editor.scrollingModel.scrollTo(LogicalPosition(120, 0), ScrollType.CENTER)
        val top = assertNotNull(balloon())
        assertEquals(Balloon.Position.below, top.position)
        assertEquals(f.editor.scrollingModel.visibleArea.y, top.target!!.point.y)
      }
    }
  }

  @Test
  fun `the invalidator ends the session on edits from 2 before to 1 after a chunk, then after 2 s on any edit`() =
    EditorFixture("0123456789abcdefghijklmnopqrstuvwxyz\n").use { f ->
      fun invalidated(offset: Int, afterMillis: Long = 0, proceed: Boolean = false): Boolean = edt {
        // The chunk spans offsets 10 to 20 of the one line. A TestScope runs the invalidator's
        // timers on virtual time.
        val chunk = AnchoredDiffChunk.forUncommittedChange(f.document, TextRange(10, 20), "")
        val control = EditorSuggestionControlFactory.getInstance(f.project).createDeletionWithinSingleLine(chunk, f.editor)
        val session = NextEditPredictionControlSession(f.editor, listOf(control))
        val scope = TestScope()
        SuggestionSessionInvalidator(f.document, listOf(chunk), scope).attachToSession(session)
        // Runs what attachToSession queued on the scope before virtual time moves.
        scope.runCurrent()
        if (proceed) session.handleProceedAction()
        scope.advanceTimeBy(afterMillis)
        scope.runCurrent()
        // Inserting and deleting one character restores the text, so every call starts from the
        // same document.
        f.document.insertString(offset, "x")
        f.document.deleteString(offset, offset + 1)
        // canHandleCancelAction is false once the session has ended, so the negation reports
        // invalidation. Each session is disposed so runs do not mix.
        !session.canHandleCancelAction().also { Disposer.dispose(session) }
      }
      // Offset 8 is two before the chunk and 21 one after its end, so both end the session.
      // Offsets 7 and 22 lie outside that window.
      assertEquals(listOf(false, true, true, false), listOf(7, 8, 21, 22).map { invalidated(it) })
      assertTrue(invalidated(30, afterMillis = 2001))
      assertFalse(invalidated(30, afterMillis = 1999))
      // After the proceed action, an edit past 2 s no longer ends the session.
      assertFalse(invalidated(30, afterMillis = 2001, proceed = true))
    }
}
