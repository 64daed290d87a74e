/*
 * Builds slash-separated identifiers from a category, a repository id and, for parsers, a parser
 * id. For example, category "c", repository "r" and parser "p" give "c/r/p", and the repository
 * form gives "c/r".
 */
package com.siemens.polarion.rt.dataprovider.config.impl;

import org.jetbrains.annotations.NotNull;

public final class RtConfigurationIdsGenerator {

    @NotNull
    private static final String separator = "/";

    @NotNull
    public static String generateParserId(@NotNull String category, @NotNull String repositoryId, @NotNull String parserId) {
        StringBuilder sb = new StringBuilder();
        sb.append(category).append(separator);
        sb.append(repositoryId).append(separator);
        sb.append(parserId);
        return sb.toString();
    }

    @NotNull
    public static String generateRepositoryId(@NotNull String category, @NotNull String repositoryId) {
        StringBuilder sb = new StringBuilder();
        return sb.append(category).append(separator).append(repositoryId).toString();
    }

}
