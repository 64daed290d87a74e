package com.siemens.polarion.rt.communication.impl;

import com.siemens.polarion.rt.communication.RtRepositoryId;
import com.siemens.polarion.rt.communication.RtServer;
import com.siemens.polarion.rt.communication.connection.RtRequestFactory;
import com.siemens.polarion.rt.communication.connection.links.RtLinkData;
import com.siemens.polarion.rt.communication.connection.links.impl.RtLinksConnection;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of the RT server
 */
public class RtServerImpl implements RtServer {

    @NotNull
    private RtRequestFactory requestFactory;

    public RtServerImpl(@NotNull RtRequestFactory requestFactory) {
        this.requestFactory = requestFactory;
    }

    @Override
    public boolean isConfigured() {
        return requestFactory.isConfigured();
    }

    @Override
    @NotNull
    public List<RtLinkData> getWorkItemLinks(@NotNull String projectId, @NotNull String id) {
        // On an unconfigured server, reading is not an error: callers get an empty, immutable
        // list, and no request is made.
        if (isConfigured()) {
            return new RtLinksConnection(requestFactory, projectId, id).readLinks();
        }
        return Collections.emptyList();
    }

    /**
     * Post the list of repository IDs to the server
     *
     * @param projectId    ID of the project on the Remote resource traceability server
     * @param repositories list of repositories (instances of {@link RtRepositoryId})
     * @throws UserFriendlyRuntimeException if there is an error during the transfer.
     */
    @Override
    public void startCollection(@NotNull String projectId, @NotNull List<RtRepositoryId> repositories) {
        // Unlike reading links, starting a collection on an unconfigured server fails with a plain
        // RuntimeException, not a UserFriendlyRuntimeException.
        if (!isConfigured()) {
            throw new RuntimeException("Resource traceability server is not configured");
        }
        new StartCollectionRequest(requestFactory, projectId, repositories).execute();
    }
}
