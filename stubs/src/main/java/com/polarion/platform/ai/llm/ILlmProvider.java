// Stand-in for the host's LLM provider interface (the host ALM server's API is not available here).
package com.polarion.platform.ai.llm;

import org.jetbrains.annotations.NotNull;

/** A provider of LLMs, contributed by a plug-in to the host's set of providers and chosen by its id. */
public interface ILlmProvider {

  @NotNull String getId();

  /** An LLM configured by the given context; a bad configuration fails here. */
  @NotNull ILlm getLlm(@NotNull ILlmContext context);
}
