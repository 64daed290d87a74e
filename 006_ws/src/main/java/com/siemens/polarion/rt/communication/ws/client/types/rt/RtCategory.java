/*
 * Carries one category's id and name, its default file parsers and schedulers, and its
 * repositories. All of them are set once by the constructor and returned as they are by the
 * getters. The wrapper builds one of these for each host category.
 */
package com.siemens.polarion.rt.communication.ws.client.types.rt;

import java.io.Serializable;

/**
 * A category of repositories with its default parsers and schedulers.
 */
public class RtCategory implements Serializable {
    private static final long serialVersionUID = 1L;

    private RtFileParser[] fileParsers;
    private String id;
    private String name;
    private RtRepository[] repositories;
    private RtScheduler[] schedulers;

    /**
     * The arrays are stored by reference and not copied, so a caller that changes one after
     * construction also changes what this object serializes.
     */
    public RtCategory(RtFileParser[] fileParsers, String id, String name, RtRepository[] repositories, RtScheduler[] schedulers) {
        this.fileParsers = fileParsers;
        this.id = id;
        this.name = name;
        this.repositories = repositories;
        this.schedulers = schedulers;
    }

    public RtFileParser[] getFileParsers() {
        return fileParsers;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public RtRepository[] getRepositories() {
        return repositories;
    }

    public RtScheduler[] getSchedulers() {
        return schedulers;
    }
}
