/*
 * Merge command for one folder location in a repository. Processing deletes the links related to
 * that folder, passing the location's path string together with the project and repository ids.
 */
package com.siemens.polarion.rt.dataprovider.config.impl.commands;

import com.polarion.subterra.base.location.ILocation;
import com.siemens.polarion.rt.dataprovider.config.impl.RtConfigurationMergeContext;
import com.siemens.polarion.rt.dataprovider.service.RtDataProviderService;

import org.jetbrains.annotations.NotNull;

public class RtPathMergeCommand extends RtConfigurationAbstractRepositoryScopeMergeCommand {

    @NotNull
    private final ILocation path;

    public RtPathMergeCommand(@NotNull RtConfigurationMergeContext context,
                              @NotNull RtDataProviderService dataProvider,
                              @NotNull ILocation path) {
        super(context, dataProvider);
        // The whole location object is kept. getPath returns it unchanged, while process() uses
        // only its path string.
        this.path = path;
    }

    @Override
    public void process() {
        dataProvider.deleteFolderRelatedLinks(projectId, repositoryId, path.getLocationPath());
    }

    @NotNull
    public ILocation getPath() {
        return path;
    }
}
