// Stand-in for the IDE's editor: a Swing text area over a Document in a scroll pane with a gutter; it paints the
// after-line-end inlays, places component inlays (inline ones one after another), shows gutter icons, and runs the
// actions whose keys plugin.xml binds.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.KeyStroke
import javax.swing.text.AbstractDocument
import javax.swing.text.AttributeSet
import javax.swing.text.DefaultCaret
import javax.swing.text.DocumentFilter

class EditorImpl(override val document: Document, override val project: Project?, override val virtualFile: VirtualFile?) : Editor(), Disposable {
  private var syncing = false
  private var swallowedChar: Char? = null

  val textArea: JTextArea = object : JTextArea(document.text) {
    override fun paintComponent(g: Graphics) {
      super.paintComponent(g)
      paintInlays(g as Graphics2D)
    }

    override fun processKeyEvent(e: KeyEvent) {
      // A key that ran an action also swallows the character it would type.
      if (e.id == KeyEvent.KEY_TYPED && e.keyChar == swallowedChar) return e.consume().also { swallowedChar = null }
      if (e.id == KeyEvent.KEY_PRESSED && pressKey(KeyStroke.getKeyStrokeForEvent(e), e)) return e.consume().also { swallowedChar = e.keyChar }
      super.processKeyEvent(e)
    }
  }
  val scrollPane = JScrollPane(textArea)
  override val contentComponent: JComponent
    get() = textArea
  override val caretModel = CaretModel(this)
  override val scrollingModel = ScrollingModel(this)
  override val inlayModel = InlayModel(this)
  override val markupModel: MarkupModel = MarkupModel(document) { gutter.repaint() }
  override val foldingModel = FoldingModel(document)

  private val gutter: JComponent = object : JComponent() {
    override fun getPreferredSize() = Dimension(28, textArea.preferredSize.height)

    override fun paintComponent(g: Graphics) {
      markupModel.allHighlighters.forEach { highlighter ->
        val icon = highlighter.gutterIconRenderer?.getIcon() ?: return@forEach
        // Every icon is drawn flush right in the gutter, whatever getAlignment returns, while the
        // IDE places icons by their alignment.
        icon.paintIcon(this, g, width - icon.iconWidth, offsetToXY(highlighter.startOffset).y)
      }
    }
  }

  init {
    textArea.font = Font(Font.MONOSPACED, Font.PLAIN, 14)
    textArea.tabSize = 4
    (textArea.caret as DefaultCaret).updatePolicy = DefaultCaret.ALWAYS_UPDATE
    // The Swing text follows the document; typing goes to the document first.
    (textArea.document as AbstractDocument).documentFilter = object : DocumentFilter() {
      override fun insertString(fb: FilterBypass, offset: Int, string: String, attr: AttributeSet?) = replace(fb, offset, 0, string, attr)

      override fun remove(fb: FilterBypass, offset: Int, length: Int) = replace(fb, offset, length, "", null)

      override fun replace(fb: FilterBypass, offset: Int, length: Int, text: String?, attrs: AttributeSet?) =
        if (syncing) fb.replace(offset, length, text, attrs) else document.replaceString(offset, offset + length, text.orEmpty())
    }
    document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        syncing = true
        try {
          (textArea.document as AbstractDocument).replace(event.offset, event.oldLength, event.newFragment.toString(), null)
        } finally {
          syncing = false
        }
        inlaysChanged()
      }
    }, this)
    gutter.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        val line = (e.y - textArea.insets.top) / lineHeight
        markupModel.allHighlighters.firstOrNull { it.gutterIconRenderer != null && document.getLineNumber(it.startOffset) == line }
          ?.gutterIconRenderer?.getClickAction()?.let { perform(it, e) }
      }
    })
    scrollPane.setRowHeaderView(gutter)
    scrollPane.setSize(800, 480)
    layOut()
  }

  override fun getLineHeight(): Int = textArea.getFontMetrics(textArea.font).height

  /**
   * Only the characters before the offset on its line are measured, so folded regions, soft wraps
   * and inline inlays do not move the point, unlike in the IDE's editor.
   */
  override fun offsetToXY(offset: Int): Point {
    val safeOffset = offset.coerceIn(0, document.textLength)
    val line = document.getLineNumber(safeOffset)
    val prefix = document.charsSequence.substring(document.getLineStartOffset(line), safeOffset).replace("\t", " ".repeat(textArea.tabSize))
    val insets = textArea.insets
    return Point(insets.left + textArea.getFontMetrics(textArea.font).stringWidth(prefix), insets.top + line * lineHeight)
  }

  /** Runs the action bound to [keyStroke] if it takes the key now; false lets the key through to typing. */
  fun pressKey(keyStroke: KeyStroke, inputEvent: InputEvent? = null): Boolean {
    val action = ActionManager.getInstance().actionFor(keyStroke) ?: return false
    return perform(action, inputEvent)
  }

  private fun perform(action: AnAction, inputEvent: InputEvent?): Boolean {
    val context = SimpleDataContext.builder().add(CommonDataKeys.EDITOR, this).add(CommonDataKeys.PROJECT, project).build()
    return ActionUtil.performIfEnabled(action, AnActionEvent.createEvent(context, null, "Editor", ActionUiKind.NONE, inputEvent))
  }

  /** Places the component inlays at their offsets (inline ones over the folded text before them), then repaints. */
  internal fun inlaysChanged() {
    val inlineEnds = HashMap<Int, Int>()
    for (inlay in inlayModel.inlays.sortedBy { it.offset }) {
      val renderer = inlay.renderer as? ComponentInlayRenderer<*> ?: continue
      val component = renderer.component
      if (component.parent == null) {
        val focused = textArea.hasFocus()
        textArea.add(component)
        if (focused) textArea.requestFocusInWindow()
      }
      val inline = renderer.alignment == ComponentInlayAlignment.INLINE_COMPONENT
      val at = if (inline) offsetToXY(foldingModel.getCollapsedRegionAtOffset(inlay.offset - 1)?.startOffset ?: inlay.offset)
                 .let { Point(maxOf(it.x, inlineEnds[it.y] ?: 0), it.y) }
               else Point(textArea.insets.left, offsetToXY(inlay.offset).y + lineHeight)
      if (inline) inlineEnds[at.y] = at.x + component.preferredSize.width
      component.bounds = Rectangle(at, component.preferredSize)
      component.validate()
    }
    textArea.components.filter { c -> inlayModel.inlays.none { (it.renderer as? ComponentInlayRenderer<*>)?.component === c } }
      .forEach { textArea.remove(it) }
    layOut()
    textArea.repaint()
    gutter.repaint()
  }

  private fun paintInlays(g: Graphics2D) {
    for (inlay in inlayModel.inlays.filter { it.isAfterLineEnd }) {
      val lineEnd = offsetToXY(document.getLineEndOffset(document.getLineNumber(inlay.offset)))
      val x = lineEnd.x + textArea.getFontMetrics(textArea.font).charWidth(' ')
      inlay.renderer.paint(inlay, g, Rectangle(x, lineEnd.y, inlay.renderer.calcWidthInPixels(inlay), lineHeight))
    }
  }

  /** Lays out the scroll pane itself while it has no window (headless or not yet shown). */
  private fun layOut() {
    if (scrollPane.isDisplayable) return scrollPane.revalidate()
    scrollPane.doLayout()
    scrollPane.viewport.doLayout()
    scrollPane.rowHeader?.doLayout()
  }

  /**
   * The body does nothing, so disposing the editor releases nothing of its own, while the IDE's
   * editor frees its resources when EditorFactory.releaseEditor is called.
   */
  override fun dispose() {}
}
