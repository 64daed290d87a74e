// Stand-in for the host's response format (the host ALM server's API is not available here).
package com.polarion.platform.ai.llm;

import org.jetbrains.annotations.NotNull;

/** The format asked of a reply; for {@link Type#JSON_SCHEMA} the details are the schema's JSON text. */
public record ResponseFormat(@NotNull Type type, @NotNull String details) {

  public enum Type {
    TEXT,
    JSON,
    JSON_SCHEMA
  }
}
