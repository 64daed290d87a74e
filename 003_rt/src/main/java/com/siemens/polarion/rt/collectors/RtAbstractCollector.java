/*
 * Runs one collection pass. It stores the context for subclasses, calls initialize, then calls
 * collectBranch once per configured branch, each with a fresh branch context. Benchmark lines are
 * logged after the start, after initialization and after all branches. dispose runs in every case,
 * including an early return from initialize or an exception from a branch.
 */
package com.siemens.polarion.rt.collectors;

import com.siemens.polarion.rt.benchmarks.RtBenchmark;
import com.siemens.polarion.rt.benchmarks.RtBenchmarkTime;
import com.siemens.polarion.rt.collectors.api.RtCollectionContext;
import com.siemens.polarion.rt.collectors.api.RtCollector;

import org.jetbrains.annotations.NotNull;

public abstract class RtAbstractCollector implements RtCollector
{
    protected RtCollectionContext context;

    @Override
    public void collect( final @NotNull RtCollectionContext context )
    {
        // Assigned before initialize so the subclass hooks can read the field.
        this.context = context;
        try
        {
            RtBenchmarkTime bmTime = RtBenchmark.logActual( RtBenchmark.Actions.COLLECTING, RtBenchmark.What.STARTED,
                                                            context.getConfiguration().categoryName() );

            if( !initialize() )
            {
                return;
            }
            // Reassigned so the all-branches line measures only the branch work, starting after
            // initialization.
            bmTime = RtBenchmark.log( RtBenchmark.Actions.COLLECTING, RtBenchmark.What.INITIALIZED,
                                      context.getConfiguration().categoryName(), bmTime );
            context.getConfiguration().branches().forEach( branch -> collectBranch( new RtBranchCollectContext( context, branch ) ) );

            RtBenchmark.log( RtBenchmark.Actions.COLLECTING, RtBenchmark.What.All_BRANCHES_DONE,
                             context.getConfiguration().categoryName(), bmTime );
        }
        finally
        {
            dispose();
        }
    }

    protected abstract boolean initialize();

    protected abstract void collectBranch( final @NotNull RtBranchCollectContext branchContext );

    protected void dispose()
    {
    }
}
