// Stand-in for the host's LLM interface (the host ALM server's API is not available here).
package com.polarion.platform.ai.llm;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** A configured LLM. */
public interface ILlm {

  @NotNull ChatCompletion generateChatCompletion(@NotNull List<ChatMessage> messages, @NotNull CompletionOptions options);
}
