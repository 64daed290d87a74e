// Stand-in for the host's LLM context interface (the host ALM server's API is not available here).
package com.polarion.platform.ai.llm;

import org.jetbrains.annotations.NotNull;

/** The configuration the host hands to a provider when it asks for an LLM. */
public interface ILlmContext {

  /** The property's value; throws {@link LlmConfigurationException} when it is missing or empty. */
  @NotNull String getRequiredProperty(@NotNull String name);

  /** The property's value, or an empty string when it is absent. */
  @NotNull String getProperty(@NotNull String name);
}
