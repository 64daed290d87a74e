/*
 * Gathers the changes of one branch before reporting them. Callers register each added or removed
 * location; each must carry a revision and lie under one of the branch's configured locations. The
 * two pending collections are reconciled so that a later registration overrides an earlier one for
 * the same subtree. collect then reports the removals to the collection context and collects every
 * pending file, timing each one. Remembered state is read and written through the context, keyed
 * by the branch id.
 */
package com.siemens.polarion.rt.collectors;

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

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtBranchCollectContext
{
    private static final Logger log = Logger.getLogger( RtBranchCollectContext.class );
    protected final @NotNull RtCollectionContext context;
    protected final @NotNull RtBranchConfiguration branch;
    /**
     * Taken from the branch configuration; if it is empty, no location counts as in the target
     * paths and every registration is ignored.
     */
    private @NotNull Set<ILocation> targetLocations;
    /**
     * Keyed by location without revision, so a second addition of the same path replaces the first
     * entry and the newest registration wins.
     */
    private @NotNull Map<ILocation, RtFileProperties> modifiedFileLocations = new HashMap<>();
    private @NotNull Set<ILocation> removedLocations = new HashSet<>();

    public RtBranchCollectContext( final @NotNull RtCollectionContext context, final @NotNull RtBranchConfiguration branch )
    {
        this.context = context;
        this.branch = branch;
        targetLocations = branch.locations();
    }

    public @NotNull RtBranchConfiguration getBranch()
    {
        return branch;
    }

    public @Nullable String getRememberedState()
    {
        return context.getRememberedState( branch.id() );
    }

    public void setRememberedState( final @NotNull String state )
    {
        context.setRememberedState( branch.id(), state );
    }

    public void collect( final @NotNull Function<RtFileProperties, InputStream> inputStreamProvider )
    {
        // Removals are reported before any file is collected.
        removedLocations.forEach( location -> context.locationRemoved( branch.id(), location ) );

        final RtBenchmarkSummary bmCumulative = new RtBenchmarkSummary();
        modifiedFileLocations.values().forEach( fileInfo ->
                                                {
                                                    final RtBenchmarkTime bmTime = RtBenchmark.createTime();

                                                    // The stream is wrapped in a supplier rather than
                                                    // opened here, so inputStreamProvider is applied
                                                    // only when that supplier is called.
                                                    context.collect( context.create().file( fileInfo, () -> inputStreamProvider.apply( fileInfo ) ) );
                                                    RtBenchmark.log( RtBenchmark.Actions.COLLECTING_FILES_SVN, RtBenchmark.What.FILE_COLLECTED,
                                                                     "File:" + fileInfo.getLocation().getLocationPath(), bmTime );
                                                    RtBenchmark.addToCumulated( bmCumulative, bmTime,
                                                                                fileInfo.getLocation().getLocationPath() );
                                                } );
        RtBenchmark.logSummary( RtBenchmark.Actions.COLLECTING_FILES_SVN, RtBenchmark.What.FILE_CUMULATED_INFO,
                                "Project:" + context.getProjectId() + " branch:" + branch.id(), bmCumulative );
    }

    public void registerAddedFileLocation( final @NotNull ILocation location )
    {
        // Called outside the try below, so a missing revision throws to the caller instead of
        // being logged.
        checkHasRevision( location );
        if( isInTargetPaths( location ) )
        {
            RtFileProperties fileInfo = null;
            try
            {
                fileInfo = createFileInfo( location );
            }
            catch( final IllegalArgumentException e )
            {
                // A location rejected by createFileInfo, such as one with no components, is logged
                // and skipped, and registration of other locations continues.
                log.error( "Unable to collect file from invalid location " + location, e );
            }
            if( fileInfo != null && context.shouldBeCollected( fileInfo ) )
            {
                modifiedFileLocations.put( location.removeRevision(), fileInfo );
            }
            // Re-adding a path cancels earlier pending removals under it, as judged by
            // hasRootLocation, even when the file itself is not collected.
            removedLocations.removeIf( removedLocation -> removedLocation.hasRootLocation( location ) );
        }
    }

    public void registerRemovedLocation( final @NotNull ILocation location )
    {
        checkHasRevision( location );

        if( !isInTargetPaths( location ) )
        {
            return;
        }

        // A removal drops pending additions and narrower pending removals inside it and keeps only
        // this location; for example, removing /a/b and then /a leaves just /a.
        modifiedFileLocations.entrySet().removeIf( entry -> entry.getKey().hasRootLocation( location ) );
        removedLocations.removeIf( removedLocation -> removedLocation.hasRootLocation( location ) );
        removedLocations.add( location );
    }

    private boolean isInTargetPaths( final @NotNull ILocation location )
    {
        // Stops at the first configured location that is a root of the given one; the order of the
        // targets does not change the result.
        for( final ILocation targetLocation : targetLocations )
        {
            if( location.hasRootLocation( targetLocation ) )
            {
                return true;
            }
        }

        return false;
    }

    private void checkHasRevision( final @NotNull ILocation location )
    {
        if( !location.hasRevision() )
        {
            throw new IllegalArgumentException( "changed location must have revision" );
        }
    }

    private @NotNull RtFileProperties createFileInfo( final @NotNull ILocation fileLocation )
    {
        if( !fileLocation.hasRevision() )
        {
            throw new IllegalArgumentException( "fileLocation does not have revision" );
        }

        if( fileLocation.getComponentCount() == 0 )
        {
            throw new IllegalArgumentException( "fileLocation is empty: " + fileLocation );
        }

        final RtCollectionModelFactory.RtFilePropertiesBuilder builder = context.create().fileProperties();
        return builder.projectId( context.getProjectId() ).
                repositoryId( context.getConfiguration().id() ).
                branch( ObjectUtils.notNull( branch.id() ) ).
                location( fileLocation ).
                build();
    }

    public @NotNull ILocation createAbsoluteLocation( final @NotNull String path, final @NotNull String revision )
    {
        String fixedPath = path;
        if( !fixedPath.startsWith( "/" ) )
        {
            // Adds a leading slash when it is missing, so "src/A.java" and "/src/A.java" give the
            // same location in the repository named by the connection configuration id.
            fixedPath = "/" + fixedPath;
        }
        return Location.getLocationWithRepositoryAndRevision( getRepositoryName(), fixedPath, revision );
    }

    private @NotNull String getRepositoryName()
    {
        final IResourceTraceabilityRepositoryConfiguration connectionConfiguration = context.getConfiguration().connectionConfiguration();
        return connectionConfiguration.getId();
    }
}
