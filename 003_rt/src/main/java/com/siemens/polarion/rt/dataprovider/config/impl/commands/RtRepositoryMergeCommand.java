/*
 * Repository-wide merge command. Processing deletes the last processed revisions and then the
 * source files stored for the project and repository pair.
 */
package com.siemens.polarion.rt.dataprovider.config.impl.commands;

import com.siemens.polarion.rt.dataprovider.config.impl.RtConfigurationMergeContext;
import com.siemens.polarion.rt.dataprovider.service.RtDataProviderService;

import org.jetbrains.annotations.NotNull;

public class RtRepositoryMergeCommand extends RtConfigurationAbstractRepositoryScopeMergeCommand {

    public RtRepositoryMergeCommand(@NotNull RtConfigurationMergeContext context, @NotNull RtDataProviderService dataProvider) {
        // Adds no state of its own, because the base constructor has already captured both ids it
        // needs.
        super(context, dataProvider);
    }

    @Override
    public void process() {
        dataProvider.deleteRepositoryLastProcessedRevisions(projectId, repositoryId);
        dataProvider.deleteSourceFilesByRepository(projectId, repositoryId);
    }
}
