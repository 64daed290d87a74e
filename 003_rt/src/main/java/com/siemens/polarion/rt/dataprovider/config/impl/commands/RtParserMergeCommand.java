/*
 * Merge command for one parser within a repository. Processing deletes every link attributed to
 * the parser id in the project. It is also the base of the extension-specific command, which keeps
 * parserId and replaces process().
 */
package com.siemens.polarion.rt.dataprovider.config.impl.commands;

import com.polarion.core.util.ObjectUtils;
import com.siemens.polarion.rt.dataprovider.config.impl.RtConfigurationMergeContext;
import com.siemens.polarion.rt.dataprovider.service.RtDataProviderService;

import org.jetbrains.annotations.NotNull;

public class RtParserMergeCommand extends RtConfigurationAbstractRepositoryScopeMergeCommand {

    @NotNull
    protected final String parserId;

    public RtParserMergeCommand(@NotNull RtConfigurationMergeContext context, @NotNull RtDataProviderService dataProvider) {
        super(context, dataProvider);
        // The parser id is the generated id that RtParserConfiguration.accept puts on the context,
        // so the command has to be built while that visit is in progress.
        this.parserId = ObjectUtils.notNull(context.getParserId());
    }

    @Override
    public void process() {
        // Only the project and parser ids are passed here; the repository id is not.
        dataProvider.deleteLinksByParser(projectId, parserId);
    }

    @NotNull
    public String getParserId() {
        return parserId;
    }

}
