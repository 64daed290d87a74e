/*
 * Converts the host's project configuration into the client types inside the constructor's super
 * call, so every converter must be static, because it runs before the object exists. Lists become
 * arrays through streams, which keeps list order. Categories, repositories, parsers and schedulers
 * each have a helper, and the parser and scheduler helpers are reused at both the category level
 * and the repository level. Only the entries list and the configuration are checked for null; the
 * nested lists are read without a check, so a null one would throw.
 */
package com.siemens.polarion.rt.communication.ws.encoding;

import com.polarion.platform.repository.external.internal.rt.RtPolarionConfiguration;
import com.polarion.platform.repository.external.internal.rt.RtPolarionProjectConfiguration;
import com.siemens.polarion.rt.communication.ws.client.types.Property;
import com.siemens.polarion.rt.communication.ws.client.types.rt.RtBranch;
import com.siemens.polarion.rt.communication.ws.client.types.rt.RtCategory;
import com.siemens.polarion.rt.communication.ws.client.types.rt.RtConfiguration;
import com.siemens.polarion.rt.communication.ws.client.types.rt.RtFileParser;
import com.siemens.polarion.rt.communication.ws.client.types.rt.RtPath;
import com.siemens.polarion.rt.communication.ws.client.types.rt.RtProjectConfiguration;
import com.siemens.polarion.rt.communication.ws.client.types.rt.RtRepository;
import com.siemens.polarion.rt.communication.ws.client.types.rt.RtScheduler;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One project's configuration as Axis serializes it: the host's model converted to the client's
 * {@link RtProjectConfiguration}, so the XML has the shape that the client reads back. A project
 * that is unchanged since the caller's revision has neither entries nor configuration.
 */
public class RtProjectConfigurationWrapper extends RtProjectConfiguration {
    private static final long serialVersionUID = 1L;

    public RtProjectConfigurationWrapper(@NotNull RtPolarionProjectConfiguration configuration) {
        super(configuration.getLastRevision(), configuration.getProjectId(), entries(configuration.getRepositoryConfigurations()),
                configuration(configuration.getConfiguration()));
    }

    @Nullable
    private static String[] entries(@Nullable List<String> entries) {
        // Null stays null, so an unchanged project serializes without entries. A list of two
        // strings gives an array of two strings in the same order.
        return entries == null ? null : entries.toArray(new String[0]);
    }

    @Nullable
    private static RtConfiguration configuration(@Nullable RtPolarionConfiguration configuration) {
        // Each host category becomes one RtCategory with all its lists converted. An empty
        // category list gives an empty array, not null.
        return configuration == null ? null : new RtConfiguration(configuration.getCategories().stream()
                .map(c -> new RtCategory(parsers(c.getFileParsers()), c.getId(), c.getName(),
                        c.getRepositories().stream().map(RtProjectConfigurationWrapper::repository).toArray(RtRepository[]::new),
                        schedulers(c.getSchedulers())))
                .toArray(RtCategory[]::new));
    }

    @NotNull
    private static RtRepository repository(@NotNull RtPolarionConfiguration.RepositoryConfiguration r) {
        // Branches and paths are copied inline field by field. Parsers and schedulers go through
        // the shared helpers so that they match the category level.
        return new RtRepository(r.getBranches().stream().map(b -> new RtBranch(b.getId(), b.getPath())).toArray(RtBranch[]::new),
                parsers(r.getFileParsers()), r.getId(),
                r.getPaths().stream().map(p -> new RtPath(p.getDir())).toArray(RtPath[]::new),
                r.getRepository(), schedulers(r.getSchedulers()));
    }

    @NotNull
    private static RtFileParser[] parsers(@NotNull List<RtPolarionConfiguration.FileParser> parsers) {
        // Each map entry becomes one Property. A parser with two entries gives an array of two in
        // the map's entry order.
        return parsers.stream().map(p -> new RtFileParser(p.getExtensions(), p.getId(), p.getName(),
                p.getProperties().entrySet().stream().map(e -> new Property(e.getKey(), e.getValue())).toArray(Property[]::new)))
                .toArray(RtFileParser[]::new);
    }

    @NotNull
    private static RtScheduler[] schedulers(@NotNull List<RtPolarionConfiguration.Scheduler> schedulers) {
        // Copies only the cron string of each scheduler, keeping list order.
        return schedulers.stream().map(s -> new RtScheduler(s.getCron())).toArray(RtScheduler[]::new);
    }
}
