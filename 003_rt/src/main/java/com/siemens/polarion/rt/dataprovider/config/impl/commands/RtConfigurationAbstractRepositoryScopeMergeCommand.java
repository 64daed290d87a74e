/*
 * Base for merge commands that act on one repository within one project. At construction it
 * captures the data provider and the project and repository ids from the merge context.
 * RtConfigurationUpdateInfo reads those ids to group such commands by project and repository, and
 * each subclass supplies its own process() that uses the protected fields.
 */
package com.siemens.polarion.rt.dataprovider.config.impl.commands;

import com.polarion.core.util.ObjectUtils;
import com.siemens.polarion.rt.dataprovider.config.RtConfigurationRepositoryScopeMergeCommand;
import com.siemens.polarion.rt.dataprovider.config.impl.RtConfigurationMergeContext;
import com.siemens.polarion.rt.dataprovider.service.RtDataProviderService;

import org.jetbrains.annotations.NotNull;

public abstract class RtConfigurationAbstractRepositoryScopeMergeCommand implements RtConfigurationRepositoryScopeMergeCommand {

    @NotNull
    protected final RtDataProviderService dataProvider;
    @NotNull
    protected final String projectId;
    @NotNull
    protected final String repositoryId;

    public RtConfigurationAbstractRepositoryScopeMergeCommand(@NotNull RtConfigurationMergeContext context,
                                                              @NotNull RtDataProviderService dataProvider) {
        this.dataProvider = dataProvider;
        // The ids are copied now because the context is mutable and shared. The parser
        // configuration classes set and clear its repository and parser ids while walking, so
        // reading them later could give another repository or null.
        this.projectId = context.getProjectId();
        this.repositoryId = ObjectUtils.notNull(context.getRepositoryId());
    }

    @Override
    @NotNull
    public String getProjectId() {
        return projectId;
    }

    @Override
    @NotNull
    public String getRepositoryId() {
        return repositoryId;
    }

}
