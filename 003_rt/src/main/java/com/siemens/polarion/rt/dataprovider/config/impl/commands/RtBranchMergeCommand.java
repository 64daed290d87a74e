/*
 * Merge command for one branch of one repository. Processing deletes the last processed revisions
 * stored for the project, repository and branch, and then deletes the source files recorded for
 * the same triple.
 */
package com.siemens.polarion.rt.dataprovider.config.impl.commands;

import com.polarion.core.util.ObjectUtils;
import com.siemens.polarion.rt.dataprovider.config.impl.RtConfigurationMergeContext;
import com.siemens.polarion.rt.dataprovider.service.RtDataProviderService;

import org.jetbrains.annotations.NotNull;

public class RtBranchMergeCommand extends RtConfigurationAbstractRepositoryScopeMergeCommand {

    @NotNull
    private final String branchId;

    public RtBranchMergeCommand(@NotNull RtConfigurationMergeContext context, @NotNull RtDataProviderService dataProvider) {
        super(context, dataProvider);
        // The branch id is read from the context only here, so it must already be set on the
        // context when the command is built. Later changes to the shared context do not affect
        // this command.
        branchId = ObjectUtils.notNull(context.getBranchId());
    }

    @Override
    public void process() {
        dataProvider.deleteBranchLastProcessedRevisions(projectId, repositoryId, branchId);
        dataProvider.deleteSourceFilesByBranch(projectId, repositoryId, branchId);
    }

    @NotNull
    public String getBranch() {
        return branchId;
    }
}
