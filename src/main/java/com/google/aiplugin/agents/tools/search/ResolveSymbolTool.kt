/*
 * Resolves a symbol mentioned in a project file to its declaration, for use as an agent tool. Each
 * call gets a Handler built from the arguments. The handler runs in a read action and finds the
 * snippet in the file text, then the symbol inside the snippet. It resolves the PSI reference at
 * that offset and returns the declaring file path, qualified name and declaration text as JSON.
 * Every failed step returns an error Response instead of throwing, and aiexclude rules gate both
 * the context file and the returned declaration text.
 */
package com.google.aiplugin.agents.tools.search

import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.gson.Gson
import com.intellij.ide.actions.QualifiedNameProviderUtil
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.openapi.vfs.VirtualFileUtil
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.concurrency.annotations.RequiresReadLock
import kotlinx.serialization.Serializable

/**
 * The file system defaults to the local one and is passed to every handler, so another
 * VirtualFileSystem can be supplied in its place.
 */
@ToolDescription(
    summary = "Resolves a specific symbol reference to its declaration",
    examples = ["resolve_symbol(symbol = \"foo\", contextSnippet = \"val result = foo()\", contextFile = \"/path/to/src/File.kt\")"],
)
@ToolResult(description = "If the declaration is found, the tool returns the absolute path of the containing file as well as the full text of the declaration (including Javadoc).")
class ResolveSymbolTool (
    private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance()
) : Tool<ResolveSymbolTool.Args> {
    /**
     * All three arguments are required strings, and the serializable form lets them be decoded
     * from a tool call.
     */
    @Serializable
    data class Args(
        @ToolArgument("Name of the symbol to search (usually a variable or function name)")
        val symbol: String,

        @ToolArgument("A small snippet of surrounding text to help identify a specific symbol within a file")
        val contextSnippet: String,

        @ToolArgument("Absolute path of the file in which the symbol reference resides")
        val contextFile: String
    )

    override val name = "resolve_symbol"

    override fun getRunningDisplayText(args: Args) = "Finding declaration of '${args.symbol}'"

    override fun getCompletedDisplayText(args: Args) = "Found declaration of '${args.symbol}'"

    override val icon = BasicToolIcon.SEARCH

    /**
     * Each call gets a new handler, and all handlers share the tool's file system.
     */
    override fun createHandler(context: ToolContext, args: Args) = Handler(context, fileSystem, args)

    class Handler (
        val context: ToolContext,
        private val fileSystem: VirtualFileSystem,
        val args: Args
    ) : ToolHandler {
        // The read waits for smart mode and committed documents, so resolving a reference has
        // indexes available and the document text offsets match the PSI tree.
        override suspend fun handle(): Response = constrainedReadAction(
            ReadConstraint.inSmartMode(context.project),
            ReadConstraint.withDocumentsCommitted(context.project)
        ) {
            doResolveSymbol()
        }

        @RequiresReadLock
        private fun doResolveSymbol(): Response {
            // Project services are used only after this check, so a closed project yields an error
            // rather than a failure inside those services.
            if (context.project.isDisposed) {
                return Response(error = "project is closed")
            }
            val vFile = fileSystem.findFileByPath(args.contextFile)
                ?: return Response(error = "context file not found")
            val aiExcludeService = AiExcludeService.getInstance(context.project)
            if (aiExcludeService.isFileExcluded(vFile)) {
                return Response(error = "context file blocked by aiexclude")
            }
            // allScope covers project content and libraries, so a file inside a dependency passes
            // this check.
            if (!GlobalSearchScope.allScope(context.project).contains(vFile)) {
                return Response(error = "context file is outside the project")
            }
            val psiFile = VirtualFileUtil.findPsiFile(vFile, context.project)
                ?: return Response(error = "context file AST not found")
            val document = psiFile.fileDocument
            val documentText = document.charsSequence
            // Only the first occurrence is used, so a snippet that appears twice in the file
            // always points at its earlier copy.
            val snippetOffset = documentText.indexOf(args.contextSnippet)
            if (snippetOffset < 0) {
                return Response(error = "context snippet not found in file")
            }
            // The first match inside the snippet wins. For example, symbol "foo" in "val result =
            // foo()" gives 13, and with the snippet at offset 200 the symbol offset is 213. A
            // symbol such as "re" would match inside "result" first.
            val offsetInSnippet = args.contextSnippet.indexOf(args.symbol)
            if (offsetInSnippet < 0) {
                return Response(error = "symbol not found in context snippet")
            }
            val symbolOffset = snippetOffset + offsetInSnippet
            // If the offset holds no reference, for example on a declaration's own name, the
            // result is null and resolution fails.
            val reference = psiFile.findReferenceAt(symbolOffset)
            val rawDeclaration = reference?.resolve()
                ?: return Response(error = "symbol resolution failed")
            // navigationElement can map a compiled or library element to its source form, and the
            // raw element is used when it returns null.
            val declaration = rawDeclaration.navigationElement ?: rawDeclaration
            val declarationFile = declaration.containingFile?.viewProvider?.virtualFile

            val result = Result(
                containingFile = declarationFile?.path ?: "<unknown>",
                fullyQualifiedName = QualifiedNameProviderUtil.getQualifiedName(rawDeclaration) ?: "<unknown>",
                text = when {
                    declarationFile == null -> "<unknown>"
                    // Only the text is withheld for an excluded declaration file; its path and
                    // qualified name are still returned.
                    aiExcludeService.isFileExcluded(declarationFile) -> "<blocked_by_aiexclude>"
                    else -> declaration.text ?: "<unknown>"
                }
            )
            return Response(Gson().toJson(result))
        }
    }

    /**
     * This is the JSON payload, and "<unknown>" fills any field that could not be determined.
     */
    data class Result(
        val containingFile: String,
        val fullyQualifiedName: String,
        val text: String
    )
}
