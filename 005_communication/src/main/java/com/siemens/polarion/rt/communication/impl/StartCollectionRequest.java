/*
 * Sends the project's repository IDs to the Resource Traceability server as the body of a POST to
 * a start-collection path built from the project ID. The constructor only stores its inputs; each
 * execute call builds a new request and turns any error message the request reports into a
 * UserFriendlyRuntimeException.
 */
package com.siemens.polarion.rt.communication.impl;

import com.polarion.core.util.exceptions.UserFriendlyRuntimeException;
import com.siemens.polarion.rt.communication.RtRepositoryId;
import com.siemens.polarion.rt.communication.connection.RtRequestFactory;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Posts a list of repositories to the Resource Traceability server.
 */
public class StartCollectionRequest {
    @NotNull
    private static final String PATTERN = "/start-collection/%s";

    @NotNull
    private String projectId;
    @NotNull
    private List<RtRepositoryId> repositoryIDs;

    private RtRequestFactory requestFactory;

    public StartCollectionRequest(@NotNull RtRequestFactory requestFactory,
                                  @NotNull String projectId,
                                  @NotNull List<RtRepositoryId> repositoryIDs) {
        this.requestFactory = requestFactory;
        this.projectId = projectId;
        this.repositoryIDs = repositoryIDs;
    }

    /**
     * Posts the list of repository IDs to the server
     *
     * @throws UserFriendlyRuntimeException if there is an error during the transfer.
     */
    public void execute() {
        // An empty list returns before any request is created, so nothing is sent and no error can
        // arise.
        if (repositoryIDs.isEmpty()) {
            return;
        }
        RtRequestFactory.RtPostRequest request = requestFactory.post(createPath(), true);
        request.withBody(repositoryIDs)
                .execute();
        // Failure is read from the request's error message after execute returns; a non-null
        // message becomes the thrown exception.
        if (request.getErrorMessage() != null) {
            throw new UserFriendlyRuntimeException(request.getErrorMessage());
        }
    }

    @NotNull
    private String createPath() {
        // For example, projectId "demo" gives "/start-collection/demo".
        return String.format(PATTERN, projectId);
    }

}
