/*
 * Holds one repository's collection settings: its generated id, connection configuration, category
 * name and the branches to collect. The constructor turns the repository paths into relative
 * sublocations, then builds branches that each combine their own absolute root location, bound to
 * the connection's repository id, with every one of those sublocations. Without paths a single
 * empty relative location is used, and without branches a single "trunk" branch at "/" is created.
 * A merge visits this configuration first, then each branch matched by id in the new value.
 */
package com.siemens.polarion.rt.dataprovider.config.impl.repositories;

import com.polarion.core.util.StringUtils;
import com.polarion.platform.repository.external.IResourceTraceabilityRepositoryConfiguration;
import com.polarion.subterra.base.location.ILocation;
import com.polarion.subterra.base.location.Location;
import com.siemens.polarion.rt.collectors.api.RtBranchConfiguration;
import com.siemens.polarion.rt.collectors.api.RtRepositoryCollectionConfiguration;
import com.siemens.polarion.rt.communication.ws.client.types.rt.RtBranch;
import com.siemens.polarion.rt.communication.ws.client.types.rt.RtPath;
import com.siemens.polarion.rt.communication.ws.client.types.rt.RtRepository;
import com.siemens.polarion.rt.dataprovider.config.RtConfigurationMergeVisitor;
import com.siemens.polarion.rt.dataprovider.config.RtVisitable;
import com.siemens.polarion.rt.dataprovider.config.impl.RtConfigurationMergeContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements {@link RtRepositoryCollectionConfiguration} interface.
 * Stores information about single repository collection configuration
 */
public class RtRepositoryCollectionConfigurationImpl implements RtRepositoryCollectionConfiguration,
        RtVisitable<RtRepositoryCollectionConfiguration> {

    /**
     * Id of this repository, generated from the category id and the repository id
     */
    @NotNull
    private String id;
    /**
     * Connection configuration of the repository
     */
    @NotNull
    private IResourceTraceabilityRepositoryConfiguration connectionConfiguration;
    /**
     * Name of the category containing this repository
     */
    @NotNull
    private String categoryName;
    /**
     * Branches to collect, default: single 'trunk' branch at '/'
     */
    @NotNull
    private List<RtBranchConfiguration> branches;

    public RtRepositoryCollectionConfigurationImpl(final @NotNull String id,
            final @NotNull IResourceTraceabilityRepositoryConfiguration connectionConfiguration,
            final @NotNull String categoryName,
            final @NotNull RtRepository repository) {
        this.id = id;
        this.connectionConfiguration = connectionConfiguration;
        this.categoryName = categoryName;
        // Order matters: branch creation needs the sublocations, and it calls toAbsoluteLocation,
        // which reads connectionConfiguration, so that field must be assigned first.
        Set<ILocation> sublocations = generateSublocations(repository.getPaths());
        this.branches = generateBranches(sublocations, repository.getBranches());
    }

    @NotNull
    private Set<ILocation> generateSublocations(final @Nullable RtPath[] paths) {
        Set<ILocation> relativeLocations = new HashSet<>();
        if (paths != null) {
            // Collecting into a set drops repeated directories; "/src" and "src" both become
            // Location.getLocation("src").
            relativeLocations = Stream.of(paths).map(path -> toRelativeLocation(path.getDir()))
                    .collect(Collectors.toSet());
        }
        // A null or empty paths array falls back to the root relative location "", so each branch
        // collects everything under its own location.
        if (relativeLocations.isEmpty()) {
            relativeLocations = Collections.singleton(toRelativeLocation(""));
        }
        return relativeLocations;
    }

    @NotNull
    private List<RtBranchConfiguration> generateBranches(final @NotNull  Set<ILocation> sublocations,
            final @Nullable RtBranch [] branches) {
        // A null or empty branch array falls back to the default trunk branch.
        if (branches == null || branches.length == 0) {
            return defaultBranch(sublocations);
        }
        // A null branch path becomes "" and then "/", so such a branch is rooted at the repository
        // root.
        return Stream.of(branches).
        		map(branch -> new RtBranchConfigurationImpl(branch.getId(),
                            toAbsoluteLocation(StringUtils.getEmptyIfNull(branch.getPath())), sublocations))
                .collect(Collectors.toList());
    }

    @NotNull
    private List<RtBranchConfiguration> defaultBranch(final @NotNull Set<ILocation> sublocations) {
        return Collections.singletonList(new RtBranchConfigurationImpl("trunk", toAbsoluteLocation("/"), sublocations));
    }

    @NotNull
    private ILocation toAbsoluteLocation(@NotNull String path) {
        // Adds a leading slash when missing, for example "branches/dev" becomes "/branches/dev"
        // while "/" stays unchanged.
        if (!path.startsWith("/")) {
            path = new StringBuilder("/").append(path).toString();
        }
        return Location.getLocationWithRepository(connectionConfiguration.getId(), path);
    }

    @NotNull
    private ILocation toRelativeLocation(@NotNull String path) {
        // Only one leading slash is removed, for example "/src/main" becomes "src/main" and "//x"
        // becomes "/x".
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return Location.getLocation(path);
    }

    @Override
    @NotNull
    public String id() {
        return id;
    }

    @Override
    @NotNull
    public IResourceTraceabilityRepositoryConfiguration connectionConfiguration() {
        return connectionConfiguration;
    }

    @Override
    @NotNull
    public List<RtBranchConfiguration> branches() {
        // Returns the internal list directly, with no copy or wrapper.
        return branches;
    }

    @Override
    @NotNull
    public String categoryName() {
        return categoryName;
    }

    @Override
    public void accept(final @NotNull RtConfigurationMergeContext context,
            final @NotNull RtConfigurationMergeVisitor visitor,
            final @NotNull RtRepositoryCollectionConfiguration newValue) {
        // Repository-level merging runs before any branch-level merging; branches present on only
        // one side get no branch-level visit.
        visitor.merge(context, this, newValue);
        branches.forEach(branch -> {
            Optional<RtBranchConfiguration> newBranchOptional =
                newValue.branches().stream().filter(newBranch -> newBranch.id().equals(branch.id())).findAny();
            if (newBranchOptional.isPresent()) {
                // The branch id is set only for the nested visit and cleared afterwards; branches
                // built by this class are RtBranchConfigurationImpl, which the casts in the nested
                // call rely on.
                context.setBranchId(branch.id());
                ((RtBranchConfigurationImpl)branch).accept(context, visitor, ((RtBranchConfigurationImpl)newBranchOptional.get()));
                context.setBranchId(null);
            }
        });
    }

}
