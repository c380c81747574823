// Stand-in for the Android IDE's prompt builder: adds messages in call order.
package com.android.tools.idea.studiobot.prompts.impl

import com.android.tools.idea.studiobot.prompts.MessageBuilder
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.intellij.openapi.project.Project

class PromptBuilderImpl(val project: Project) : PromptBuilder {
  private val messages = mutableListOf<Prompt.Message>()

  override fun systemMessage(block: MessageBuilder.() -> Unit) {
    messages += Prompt.SystemMessage(MessageBuilder().apply(block).chunks)
  }

  override fun userMessage(block: MessageBuilder.() -> Unit) {
    messages += Prompt.UserMessage(MessageBuilder().apply(block).chunks)
  }

  override fun build() = Prompt(messages.toList())
}
