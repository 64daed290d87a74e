// Stand-in for the context the host builds from an LLM's configured properties (the host ALM server's API is not
// available here).
package com.polarion.platform.ai.llm;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** An {@link ILlmContext} over a map of property values. */
public record MapLlmContext(@NotNull Map<String, String> properties) implements ILlmContext {

  public MapLlmContext {
    properties = Map.copyOf(properties);
  }

  @Override
  public @NotNull String getRequiredProperty(@NotNull String name) {
    var value = getProperty(name);
    if (value.isEmpty()) {
      throw new LlmConfigurationException("Missing required property '" + name + "'");
    }
    return value;
  }

  @Override
  public @NotNull String getProperty(@NotNull String name) {
    return properties.getOrDefault(name, "");
  }
}
