// Stand-in for the Android IDE's prompts API: a prompt is a list of messages made of text chunks, each chunk with the
// files it used as context.
package com.android.tools.idea.studiobot.prompts

import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class Prompt(val messages: List<Message>) {
  sealed class Message(val role: String, val chunks: List<TextChunk>)

  class SystemMessage(chunks: List<TextChunk>) : Message("system", chunks)

  class UserMessage(chunks: List<TextChunk>) : Message("user", chunks)

  /** Files given to the model as context, each attached by the user or picked by the IDE. */
  class ContextMessage(chunks: List<TextChunk>, val files: List<ContextFile>) : Message("context", chunks)

  class ContextFile(val file: VirtualFile, val attachedByUser: Boolean)

  class TextChunk(val text: String, val filesUsed: List<VirtualFile>)
}

interface PromptBuilder {
  fun systemMessage(block: MessageBuilder.() -> Unit)

  fun userMessage(block: MessageBuilder.() -> Unit)

  fun build(): Prompt
}

/** The chunks of one message, in the order they are added. */
class MessageBuilder {
  val chunks = mutableListOf<Prompt.TextChunk>()

  fun text(text: String, filesUsed: List<VirtualFile>) {
    chunks += Prompt.TextChunk(text, filesUsed)
  }
}

fun buildPrompt(project: Project, block: PromptBuilder.() -> Unit): Prompt = PromptBuilderImpl(project).apply(block).build()
