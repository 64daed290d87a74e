/*
 * Describes one repository inside a category: its branches, paths, its own file parsers and
 * schedulers, its id, and the id of the connection entry it uses. The wrapper fills it from the
 * host's repository configuration.
 */
package com.siemens.polarion.rt.communication.ws.client.types.rt;

import java.io.Serializable;

/**
 * A repository of a category: its branches, parsers, paths, connection entry id and schedulers.
 */
public class RtRepository implements Serializable {
    private static final long serialVersionUID = 1L;

    private RtBranch[] branches;
    /**
     * These are the repository's own parsers, separate from the category's defaults. In the test
     * the category has a java parser and the repository has an xml parser, and both appear in the
     * answer.
     */
    private RtFileParser[] fileParsers;
    private String id;
    private RtPath[] paths;
    /**
     * Names a connection entry by its id. In the test, repository alphaSvn matches the entry
     * string that contains id=alphaSvn in the project's repositoryConfigurations.
     */
    private String repository;
    /**
     * These are the repository's own cron patterns, separate from the category's. The test gets
     * one of each for every project.
     */
    private RtScheduler[] schedulers;

    public RtRepository(RtBranch[] branches, RtFileParser[] fileParsers, String id, RtPath[] paths, String repository, RtScheduler[] schedulers) {
        this.branches = branches;
        this.fileParsers = fileParsers;
        this.id = id;
        this.paths = paths;
        this.repository = repository;
        this.schedulers = schedulers;
    }

    public RtBranch[] getBranches() {
        return branches;
    }

    public RtFileParser[] getFileParsers() {
        return fileParsers;
    }

    public String getId() {
        return id;
    }

    public RtPath[] getPaths() {
        return paths;
    }

    public String getRepository() {
        return repository;
    }

    public RtScheduler[] getSchedulers() {
        return schedulers;
    }
}
