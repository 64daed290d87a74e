/*
 * Accumulates the file changes found in one branch and then hands them to the collection context.
 * Callers first register added and removed locations; each must carry a revision, and only those
 * under the branch's configured locations are kept. collect then reports every pending removal and
 * passes every pending file to the context, with contents pulled lazily through a caller-supplied
 * function. The remembered state for the branch id lives in the shared collection context, so a
 * later run can resume from it.
 */
package com.siemens.polarion.rt.collectors.git;

import static com.siemens.polarion.rt.benchmarks.RtBenchmark.Actions.COLLECTING_FILES_GIT;
import static com.siemens.polarion.rt.benchmarks.RtBenchmark.What.FILE_COLLECTED;
import static com.siemens.polarion.rt.benchmarks.RtBenchmark.What.FILE_CUMULATED_INFO;

import com.polarion.core.util.ObjectUtils;
import com.polarion.platform.repository.external.IResourceTraceabilityRepositoryConfiguration;
import com.polarion.subterra.base.location.ILocation;
import com.polarion.subterra.base.location.Location;
import com.siemens.polarion.rt.benchmarks.RtBenchmark;
import com.siemens.polarion.rt.benchmarks.RtBenchmarkSummary;
import com.siemens.polarion.rt.benchmarks.RtBenchmarkTime;
import com.siemens.polarion.rt.collectors.api.RtBranchConfiguration;
import com.siemens.polarion.rt.collectors.api.RtCollectionContext;
import com.siemens.polarion.rt.collectors.api.RtCollectionModelFactory;
import com.siemens.polarion.rt.collectors.api.model.RtFileProperties;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The context related to a collection from a specific repository branch.
 */
public class RtBranchCollectContext {
    @NotNull protected final RtCollectionContext context;
    @NotNull protected final RtBranchConfiguration branch;
    /**
     * Taken from the branch configuration once; only locations under one of these roots are
     * registered.
     */
    @NotNull private Set<ILocation> targetLocations;
    /**
     * Keyed by the location without its revision, so a path changed in several commits keeps only
     * the last registered properties.
     */
    @NotNull private Map<ILocation, RtFileProperties> modifiedFileLocations = new HashMap<>();
    /**
     * Pending removals; registerRemovedLocation keeps this set free of entries that lie under
     * another pending removal.
     */
    @NotNull private Set<ILocation> removedLocations = new HashSet<>();

    public RtBranchCollectContext(@NotNull RtCollectionContext context, @NotNull RtBranchConfiguration branch) {
        this.context = context;
        this.branch = branch;
        this.targetLocations = branch.locations();
    }

    public @NotNull RtBranchConfiguration getBranch() {
        return branch;
    }

    public @Nullable String getRememberedState() {
        return context.getRememberedState(branch.id());
    }

    public void setRememberedState(@NotNull String state) {
        context.setRememberedState(branch.id(), state);
    }

    public void collect(@NotNull Function<RtFileProperties, InputStream> inputStreamProvider) {
        // Removals are reported before any file is collected.
        removedLocations.forEach(location -> context.locationRemoved(branch.id(), location));
        RtBenchmarkSummary bmCumulative = new RtBenchmarkSummary();
        modifiedFileLocations.values().forEach(fileInfo -> {
            RtBenchmarkTime bmTime = RtBenchmark.createTime();
            // Content is wrapped in a supplier, so inputStreamProvider runs only if and when the
            // created file object calls it.
            context.collect(context.create().file(fileInfo, () -> inputStreamProvider.apply(fileInfo)));
            RtBenchmark.log(COLLECTING_FILES_GIT, FILE_COLLECTED, "File:" + fileInfo.getLocation().getLocationPath(), bmTime);
            // Per-file timings are summed into bmCumulative, which is logged once after the loop.
            RtBenchmark.addToCumulated(bmCumulative, ObjectUtils.notNull(bmTime), fileInfo.getLocation().getLocationPath());
        });

        RtBenchmark.logSummary(COLLECTING_FILES_GIT, FILE_CUMULATED_INFO,"Project:" + context.getProjectId() + " branch:" + branch.id(), bmCumulative);
    }

    public void registerAddedFileLocation(@NotNull ILocation location) {
        // Throws IllegalArgumentException for a location without a revision, even one that the
        // target-path check would discard.
        checkHasRevision(location);

        if (isInTargetPaths(location)) {
            RtFileProperties fileInfo = createFileInfo(location);

            // Files the context rejects are not queued, but they still clear matching pending
            // removals below.
            if (context.shouldBeCollected(fileInfo)) {
                modifiedFileLocations.put(location.removeRevision(), fileInfo);
            }

            // Drops pending removals that lie under the added location, so an earlier removal is
            // not reported alongside the later add.
            removedLocations.removeIf(removedLocation -> removedLocation.hasRootLocation(location));
        }
    }

    public void registerRemovedLocation(@NotNull ILocation location) {
        checkHasRevision(location);

        if (isInTargetPaths(location)) {
            // Pending files under the removed location are dropped, so a file added and then
            // deleted in a later commit is not collected.
            modifiedFileLocations.entrySet().removeIf(entry -> entry.getKey().hasRootLocation(location));
            // Removals nested under this one are replaced by it; for example, a pending
            // /src/A.java is dropped when /src is removed.
            removedLocations.removeIf(removedLocation -> removedLocation.hasRootLocation(location));
            removedLocations.add(location);
        }
    }

    private boolean isInTargetPaths(@NotNull ILocation location) {
        for (ILocation targetLocation : targetLocations) {
            // The first matching root decides; with no configured locations, nothing counts as a
            // target path.
            if (location.hasRootLocation(targetLocation)) {
                return true;
            }
        }
        return false;
    }

    private void checkHasRevision(@NotNull ILocation location) {
        if (!location.hasRevision()) {
            throw new IllegalArgumentException("changed location must have revision");
        }
    }

    @NotNull
    private RtFileProperties createFileInfo(@NotNull ILocation fileLocation) {
        if (!fileLocation.hasRevision()) {
            throw new IllegalArgumentException("fileLocation does not have revision");
        }

        // A location with zero components names no file, so it is rejected before any properties
        // are built.
        if (fileLocation.getComponentCount() == 0) {
            throw new IllegalArgumentException("fileLocation is empty: " + fileLocation);
        }

        RtCollectionModelFactory.RtFilePropertiesBuilder builder = context.create().fileProperties();

        // The built properties carry the revisioned location, the project id, the repository
        // configuration id and the branch id.
        return builder
                .projectId(context.getProjectId())
                .repositoryId(context.getConfiguration().id())
                .branch(ObjectUtils.notNull(branch.id()))
                .location(fileLocation)
                .build();
    }

    @NotNull
    public ILocation createAbsoluteLocation(@NotNull String path, @NotNull String revision) {
        // Git tree paths have no leading slash, so for example "src/A.java" becomes "/src/A.java"
        // before the location is built.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return Location.getLocationWithRepositoryAndRevision(getRepositoryName(), path, revision);
    }

    @NotNull private String getRepositoryName() {
        // Locations use the connection configuration's id as the repository name, not the
        // repository configuration id used in createFileInfo.
        IResourceTraceabilityRepositoryConfiguration connectionConfiguration = context.getConfiguration().connectionConfiguration();
        return connectionConfiguration.getId();
    }
}
