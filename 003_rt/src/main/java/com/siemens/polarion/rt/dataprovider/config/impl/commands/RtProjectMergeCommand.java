/*
 * Project-wide merge command. Processing deletes the last processed revisions and then all source
 * files of the project. It carries no repository id, and RtConfigurationUpdateInfo keeps one such
 * command per project id, so a later command for the same project replaces an earlier one.
 */
package com.siemens.polarion.rt.dataprovider.config.impl.commands;

import com.siemens.polarion.rt.dataprovider.config.RtConfigurationProjectScopeMergeCommand;
import com.siemens.polarion.rt.dataprovider.config.impl.RtConfigurationMergeContext;
import com.siemens.polarion.rt.dataprovider.service.RtDataProviderService;

import org.jetbrains.annotations.NotNull;

public class RtProjectMergeCommand implements RtConfigurationProjectScopeMergeCommand {

    @NotNull
    protected RtDataProviderService dataProvider;
    @NotNull
    protected String projectId;

    public RtProjectMergeCommand(@NotNull RtConfigurationMergeContext context,
                                 @NotNull RtDataProviderService dataProvider) {
        this.dataProvider = dataProvider;
        // The project id is copied at construction, so later changes to the shared context leave
        // it unchanged.
        this.projectId = context.getProjectId();
    }

    @Override
    public void process() {
        // Revisions are deleted before source files, the same order that the branch and repository
        // commands use.
        dataProvider.deleteLastProcessedRevisionsByProject(projectId);
        dataProvider.deleteSourceFilesByProject(projectId);
    }

    @Override
    @NotNull
    public String getProjectId() {
        return projectId;
    }

}
