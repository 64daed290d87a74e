// Stand-in for the host's chat message (the host ALM server's API is not available here).
package com.polarion.platform.ai.llm;

import org.jetbrains.annotations.NotNull;

/** One message of a chat: its role ("system", "user", "assistant", ...) and its text. */
public record ChatMessage(@NotNull String role, @NotNull String content) {
}
