/*
 * Holds one project's answer: the last revision, the project id, the connection entries as raw
 * strings, and the configuration tree. Only the full constructor fills the fields, and the getters
 * return them unchanged.
 */
package com.siemens.polarion.rt.communication.ws.client.types.rt;

import java.io.Serializable;

/**
 * A project's RT configuration as the host sends it: revision, connection entries and configuration.
 */
public class RtProjectConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Boxed so that it can be null. For an unchanged project the test reads this value back as the
     * revision it sent.
     */
    private Long lastRevision;
    private String projectId;
    /**
     * This field and rtConfiguration are null for a project that is unchanged since the caller's
     * revision. In the test, rtConfiguration then serializes with xsi:nil true.
     */
    private String[] repositoryConfigurations;
    private RtConfiguration rtConfiguration;

    /**
     * Leaves all four fields null.
     */
    public RtProjectConfiguration() {
    }

    public RtProjectConfiguration(Long lastRevision, String projectId, String[] repositoryConfigurations, RtConfiguration rtConfiguration) {
        this.lastRevision = lastRevision;
        this.projectId = projectId;
        this.repositoryConfigurations = repositoryConfigurations;
        this.rtConfiguration = rtConfiguration;
    }

    public Long getLastRevision() {
        return lastRevision;
    }

    public String getProjectId() {
        return projectId;
    }

    public String[] getRepositoryConfigurations() {
        return repositoryConfigurations;
    }

    public RtConfiguration getRtConfiguration() {
        return rtConfiguration;
    }
}
