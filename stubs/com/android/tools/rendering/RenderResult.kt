// Stand-in for the Android IDE's Compose preview compiling and rendering: a file compiles when its parse found no
// problem; a render lays out the Text and Button calls a composable makes (and those of the composables it calls in
// the same file) in a column on the configuration's screen, as a view tree.
package com.android.tools.rendering

import com.android.tools.configurations.Configuration
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.SourceDeclaration
import com.intellij.psi.impl.SourceFile

/** A laid-out view: its kind, text and bounds in dp. */
class ViewInfo(val className: String, val text: String?, val left: Int, val top: Int, val right: Int, val bottom: Int,
               val children: List<ViewInfo> = emptyList())

class RenderContext(val configuration: Configuration?)

class RenderResult(val renderContext: RenderContext?, val rootViews: List<ViewInfo>) {
  var isDisposed = false
    private set

  /**
   * Only sets the flag, whereas the IDE's dispose also frees the rendered image, which this result
   * never holds.
   */
  fun dispose() {
    isDisposed = true
  }
}

object RenderService {
  private val call = Regex("""\b([A-Z]\w*)\s*\(""")

  /** Why [file] does not compile (the problems its parse found), or null. */
  fun compile(file: PsiFile): String? = (file as? SourceFile)?.problems?.firstOrNull()?.let { (offset, problem) -> "$problem at offset $offset" }

  /** Renders the function [name] of [file] in [configuration]; null when [file] defines no such function. */
  fun render(file: PsiFile, name: String, configuration: Configuration, parser: (ViewInfo) -> List<ViewInfo>): RenderResult? {
    val functions = (file as? SourceFile)?.allDeclarations.orEmpty().filter { it.kind == SourceDeclaration.Kind.FUNCTION }
    fun body(function: String) = functions.firstOrNull { it.name == function }?.text?.substringAfter('{')?.substringBeforeLast('}')
    val width = configuration.screenWidthDp - 32
    val charWidth = 8 * configuration.fontScale
    var top = 16
    val views = mutableListOf<ViewInfo>()
    fun layout(function: String, depth: Int) {
      val body = body(function) ?: return
      // Every capitalised call is laid out in source order, whatever branch or lambda holds it,
      // whereas a real render runs the composable.
      call.findAll(body).forEach { match ->
        val rest = body.substring(match.range.last + 1)
        when (match.groupValues[1]) {
          "Text" -> {
            // A Text call whose first argument is not a string literal is skipped.
            val text = Regex("""^\s*(?:text\s*=\s*)?"([^"]*)"""").find(rest)?.groupValues?.get(1) ?: return@forEach
            val lines = maxOf(1, Math.ceil(text.length * charWidth / width.toDouble()).toInt())
            val right = 16 + minOf(width, (text.length * charWidth).toInt())
            views += ViewInfo("android.widget.TextView", text, 16, top, right, top + (20 * configuration.fontScale * lines).toInt())
            top = views.last().bottom + 8
          }
          "Button" -> {
            var open = 1
            val wide = "fillMaxWidth" in rest.takeWhile { c -> if (c == '(') open++ else if (c == ')') open--; open > 0 }
            views += ViewInfo("android.widget.Button", null, 16, top, if (wide) 16 + width else 16 + minOf(width, 120), top + 40)
            top = views.last().bottom + 8
          }
          else -> if (depth < 8) layout(match.groupValues[1], depth + 1)
        }
      }
    }
    if (body(name) == null) return null
    layout(name, 0)
    val root = ViewInfo("androidx.compose.ui.platform.ComposeView", null, 0, 0, configuration.screenWidthDp, configuration.screenHeightDp, views)
    return RenderResult(RenderContext(configuration), parser(root))
  }
}
