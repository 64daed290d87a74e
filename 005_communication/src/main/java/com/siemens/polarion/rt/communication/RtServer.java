package com.siemens.polarion.rt.communication;

import com.siemens.polarion.rt.communication.connection.links.RtLinkData;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * RT server operations. RtServerAccessor hands out one shared instance of this interface.
 */
public interface RtServer {

    /**
     * Check if RT server is configured and ready for communication
     */
    boolean isConfigured();

    /**
     * @param projectId
     *            the ID of the Polarion project
     * @param workItemId
     *            the ID of the work item
     * @return work item links of the given work item
     */
    @NotNull
    public List<RtLinkData> getWorkItemLinks(@NotNull String projectId, @NotNull String workItemId);

    /**
     * @param projectId
     *            the ID of the Polarion project
     * @param repositories
     *            repositories to collect from
     */
    public void startCollection(@NotNull String projectId, @NotNull List<RtRepositoryId> repositories);
}
