/*
 * Parser merge command narrowed to one file extension. Processing removes the links and unused
 * files that the parser produced for files with that extension in the project's repository, rather
 * than all of the parser's links.
 */
package com.siemens.polarion.rt.dataprovider.config.impl.commands;

import com.siemens.polarion.rt.dataprovider.config.impl.RtConfigurationMergeContext;
import com.siemens.polarion.rt.dataprovider.service.RtDataProviderService;

import org.jetbrains.annotations.NotNull;

public class RtFileExtensionMergeCommand extends RtParserMergeCommand {

    @NotNull
    private final String extension;

    public RtFileExtensionMergeCommand(@NotNull RtConfigurationMergeContext context,
                                       @NotNull RtDataProviderService dataProvider,
                                       @NotNull String extension) {
        super(context, dataProvider);
        this.extension = extension;
    }

    @Override
    public void process() {
        // Replaces the parser-wide deletion of the parent without calling super.process(), so
        // links for the parser's other extensions are kept.
        dataProvider.deleteLinksAndUnusedFilesByParserAndExtension(projectId, parserId, repositoryId, extension);
    }

    @NotNull
    public String getExtension() {
        return extension;
    }
}
