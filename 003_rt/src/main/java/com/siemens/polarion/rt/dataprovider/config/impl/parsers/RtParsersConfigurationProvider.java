package com.siemens.polarion.rt.dataprovider.config.impl.parsers;

import com.siemens.polarion.rt.collectors.api.model.RtFileProperties;
import com.siemens.polarion.rt.dataprovider.config.RtVisitable;
import com.siemens.polarion.rt.parsers.RtParserProvider;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class provides access to configuration of parsers.
 */
public interface RtParsersConfigurationProvider extends RtVisitable<RtParsersConfigurationProvider> {

    /**
     * @param repositoryId repository id
     * @return all managed parsers configuration for specified repository. If returns null it means, that the id is missing.
     */
    @Nullable
    List<RtParserConfiguration> parsersFor(@NotNull String repositoryId);

    /**
     * @param repositoryId repository id
     * @param parserId     parser id
     * @return parser configuration for specified id. Returns null whenever for repositoryId is parserId not present.
     */
    @Nullable
    RtParserConfiguration parserFor(@NotNull String repositoryId, @NotNull String parserId);

    /**
     * Finds all parser configurations that can handle specified file.
     *
     * @param fileInfo basic information about the file
     * @return list of parsers that supports processing of that file
     */
    @NotNull
    List<RtParserConfiguration> configurationsFor(@NotNull RtFileProperties fileInfo);

    /**
     * Writes logger message to the log file. It informs about parsers that cannot be used.
     *
     * @param parsersProvider collection of parsers which provides access to actual parsers used for merge
     */
    void logInvalidParsers(@NotNull RtParserProvider parsersProvider);
}
