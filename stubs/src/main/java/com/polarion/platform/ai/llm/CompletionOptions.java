// Stand-in for the host's completion options (the host ALM server's API is not available here).
package com.polarion.platform.ai.llm;

import java.util.OptionalDouble;

import org.jetbrains.annotations.NotNull;

/** Options of one completion call: the reply's format and a temperature that overrides the configured one. */
public record CompletionOptions(@NotNull ResponseFormat responseFormat, @NotNull OptionalDouble temperature) {
}
