// Stand-in for the host's work item reference: project, id and the revision asked for (null for the
// current one).
package com.polarion.alm.shared.api.model.wi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public record WorkItemReference(@NotNull String projectId, @NotNull String id, @Nullable String requestedRevision) {
}
