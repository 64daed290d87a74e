/*
 * Connects one repository's collection run to project storage and parser settings. A collector
 * asks shouldBeCollected which files are worth fetching, hands them over through collect to the
 * callback, reads and writes the last processed revision per branch, and reports removed locations
 * so their links are deleted. Every data provider call is scoped by the project id and by the
 * repository id taken from the configuration at construction. One model factory instance serves
 * the whole context.
 */
package com.siemens.polarion.rt.collectors;

import com.polarion.subterra.base.location.ILocation;
import com.siemens.polarion.rt.collectors.api.RtCollectionContext;
import com.siemens.polarion.rt.collectors.api.RtCollectionModelFactory;
import com.siemens.polarion.rt.collectors.api.RtRepositoryCollectionConfiguration;
import com.siemens.polarion.rt.collectors.api.model.RtFile;
import com.siemens.polarion.rt.collectors.api.model.RtFileProperties;
import com.siemens.polarion.rt.dataprovider.config.impl.parsers.RtParserConfiguration;
import com.siemens.polarion.rt.dataprovider.config.impl.parsers.RtParsersConfigurationProvider;
import com.siemens.polarion.rt.dataprovider.service.RtDataProviderService;
import com.siemens.polarion.rt.parsers.RtParserProvider;
import com.siemens.polarion.rt.utils.RtSourceFileUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtCollectionContextImpl implements RtCollectionContext {

    @NotNull
    private final String projectId;
    @NotNull
    private final RtRepositoryCollectionConfiguration configuration;
    @NotNull
    private final RtDataProviderService dataProviderService;
    @NotNull
    private final RtParserProvider parserProvider;
    @NotNull
    private final RtParsersConfigurationProvider parsersConfigurationProvider;
    @NotNull
    private final String repositoryId;

    @NotNull
    private final RtCollectedFileCallback collectFileCallback;
    @NotNull
    private final RtCollectionModelFactoryImpl modelFactory = new RtCollectionModelFactoryImpl();

    public RtCollectionContextImpl(@NotNull String projectId, @NotNull RtRepositoryCollectionConfiguration configuration,
            @NotNull RtDataProviderService dataProviderService, @NotNull RtParserProvider parserProvider,
            @NotNull RtParsersConfigurationProvider parsersConfigurationProvider, @NotNull RtCollectedFileCallback collectFileCallback) {
        this.projectId = projectId;
        this.configuration = configuration;
        this.dataProviderService = dataProviderService;
        this.parserProvider = parserProvider;
        this.parsersConfigurationProvider = parsersConfigurationProvider;
        this.repositoryId = configuration.id();
        this.collectFileCallback = collectFileCallback;

        // Called on every construction, so it runs once per repository per reschedule and once per
        // collectOnce call.
        parsersConfigurationProvider.logInvalidParsers(parserProvider);
    }

    @NotNull
    @Override
    public String getProjectId() {
        return projectId;
    }

    @NotNull
    @Override
    public RtRepositoryCollectionConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public boolean shouldBeCollected(@NotNull RtFileProperties fileInfo) {
        // True only if at least one matching parser configuration has an available parser; this is
        // the same lookup RtParseCollectedFileCallback uses when parsing.
        return parsersConfigurationProvider.configurationsFor(fileInfo).stream()
                .anyMatch(configuration -> parserProvider.getParser(configuration) != null);
    }

    @Override
    public void collect(@NotNull RtFile sourceFile) {
        collectFileCallback.fileCollected(sourceFile);
    }

    @Nullable
    @Override
    public String getRememberedState(@NotNull String branchId) {
        // The remembered state is the stored last processed revision of the branch; an engine
        // reschedule that deletes branch revisions clears it.
        return dataProviderService.getLastProcessedRevision(projectId, repositoryId, branchId);
    }

    @Override
    public void setRememberedState(@NotNull String branchId, @NotNull String revision) {
        dataProviderService.saveLastProcessedRevision(projectId, repositoryId, branchId, revision);
    }

    @Override
    public void locationRemoved(@NotNull String branchId, @NotNull ILocation location) {
        // The location is validated as absolute before any links are deleted.
        RtSourceFileUtils.checkIsAbsoluteLocation(location);
        dataProviderService.deleteBranchLocationRelatedLinks(projectId, repositoryId, branchId, location);
    }

    @NotNull
    @Override
    public RtCollectionModelFactory create() {
        // The same factory instance is returned on every call.
        return modelFactory;
    }
}
