/*
 * Bundles one project's id with its repositories and parsers configuration and acts as the root of
 * the merge walk. RtConfigurationModelImpl stores these objects by projectId and, on an update,
 * calls accept on the old provider with the new one.
 */
package com.siemens.polarion.rt.dataprovider.config.impl;

import com.siemens.polarion.rt.dataprovider.config.RtConfigurationMergeVisitor;
import com.siemens.polarion.rt.dataprovider.config.RtVisitable;
import com.siemens.polarion.rt.dataprovider.config.impl.parsers.RtParsersConfigurationProvider;
import com.siemens.polarion.rt.dataprovider.config.impl.repositories.RtRepositoriesConfigurationProvider;

import org.jetbrains.annotations.NotNull;

public class RtConfigurationProvider implements RtVisitable<RtConfigurationProvider> {

    @NotNull
    private String projectId;
    @NotNull
    private RtRepositoriesConfigurationProvider repositoriesProvider;
    @NotNull
    private RtParsersConfigurationProvider parsersProvider;

    public RtConfigurationProvider(@NotNull String projectId, @NotNull RtRepositoriesConfigurationProvider repositoriesProvider,
                                   @NotNull RtParsersConfigurationProvider parsersProvider) {
        this.projectId = projectId;
        this.repositoriesProvider = repositoriesProvider;
        this.parsersProvider = parsersProvider;
    }

    @NotNull
    public RtRepositoriesConfigurationProvider repositoriesProvider() {
        return repositoriesProvider;
    }

    @NotNull
    public RtParsersConfigurationProvider parsersProvider() {
        return parsersProvider;
    }

    @NotNull
    public String projectId() {
        return projectId;
    }

    @Override
    public void accept(@NotNull RtConfigurationMergeContext context, @NotNull RtConfigurationMergeVisitor visitor,
                       @NotNull RtConfigurationProvider newValue) {
        // Repositories are compared before parsers, so repository, branch and location commands
        // come before parser commands in the visitor's list. Both comparisons share one context
        // and one visitor.
        repositoriesProvider.accept(context, visitor, newValue.repositoriesProvider());
        parsersProvider.accept(context, visitor, newValue.parsersProvider());
    }

}
