/*
 * Registers Ollama as an LLM provider under the id "ollama" and creates a new OllamaLlm,
 * configured from the given context, on every getLlm call.
 */
package com.siemens.polarion.example.llmprovider;

import com.polarion.platform.ai.llm.ILlm;
import com.polarion.platform.ai.llm.ILlmContext;
import com.polarion.platform.ai.llm.ILlmProvider;

import org.jetbrains.annotations.NotNull;

/**
 * The Ollama LLM provider.
 */
class OllamaProvider implements ILlmProvider {
  @Override
  public @NotNull String getId() {
    return "ollama";
  }

  @Override
  public @NotNull ILlm getLlm(@NotNull ILlmContext context) {
    return new OllamaLlm(context);
  }
}
