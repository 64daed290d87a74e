package com.siemens.polarion.rt.communication.connection.links.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.polarion.core.util.exceptions.UserFriendlyRuntimeException;
import com.polarion.platform.i18n.Localization;
import com.siemens.polarion.rt.communication.connection.RtRequestFactory;
import com.siemens.polarion.rt.communication.connection.RtResponseHandler;
import com.siemens.polarion.rt.communication.connection.links.RtLinkData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Downloads a list of links for a given workitem from the Resource Traceability server.
 */
public class RtLinksConnection {

    private static final Logger log = Logger.getLogger(RtLinksConnection.class);

    /**
     * The project ID fills the first %s and the work item ID the second. For example, project P1
     * and item WI-7 give /links/P1/wi/WI-7/list.
     */
    private static final String PATH = "/links/%s/wi/%s/list";

    private final RtRequestFactory.RtGetRequest request;

    public RtLinksConnection(@NotNull RtRequestFactory requestFactory,
                             @NotNull String projectId,
                             @NotNull String workItemId) {
        // The request is built once, so one connection instance always targets the same project
        // and work item.
        this.request = requestFactory.get(createPath(projectId, workItemId), false);
    }

    @NotNull
    private String createPath(@NotNull String projectId, @NotNull String workItemId) {
        return String.format(PATH, projectId, workItemId);
    }

    /**
     * Downloads a list with workitem links.
     *
     * @return as many links as the server returned.
     * @throws UserFriendlyRuntimeException if there is an error during the transfer.
     */
    @NotNull
    public List<RtLinkData> readLinks() {
        // This list is filled only from inside the response handler, so it stays empty if no
        // response body is handled.
        final List<RtLinkData> links = new ArrayList<>();
        request.withResponseHandler(new RtResponseHandler() {
            @Override
            public void handle(@NotNull InputStream content) {
                try {
                    links.addAll(extractLinks(content));
                } catch (IOException e) {
                    String errorMessage = Localization.getString("rt.form.extension.unavailableLinks");
                    log.error(errorMessage, e);
                    // The log entry keeps the IOException as its cause, but callers only get the
                    // localized message.
                    throw new UserFriendlyRuntimeException(errorMessage);
                }
            }
        }).execute();
        // This check runs after execute, so an error reported by the request overrides any links
        // already gathered.
        if (request.getErrorMessage() != null) {
            throw new UserFriendlyRuntimeException(request.getErrorMessage());
        }
        return links;
    }

    @NotNull
    private List<RtLinkData> extractLinks(@NotNull InputStream input) throws IOException {
        List<RtLinkData> result = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();
        // Jackson builds a List of RtLinkData directly from the JSON array. An empty array gives an
        // empty list.
        result.addAll(mapper.readValue(input, mapper.getTypeFactory().constructCollectionType(List.class, RtLinkData.class)));
        return result;
    }
}
