/*
 * Wraps one run of a collector as a Runnable. It logs the start, calls collector.collect with the
 * stored context, then logs success or failure together with a benchmark line that times the whole
 * pass. The shared runCount is incremented after every run, whether it succeeded or failed, so a
 * caller can count completed runs.
 */
package com.siemens.polarion.rt.collectors;

import com.siemens.polarion.rt.benchmarks.RtBenchmark;
import com.siemens.polarion.rt.benchmarks.RtBenchmarkTime;
import com.siemens.polarion.rt.collectors.api.RtCollectionContext;
import com.siemens.polarion.rt.collectors.api.RtCollector;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RtCollectChangedFilesTask implements Runnable
{
    private static final Logger log = Logger.getLogger(RtCollectChangedFilesTask.class);
    private final @NotNull RtCollector collector;
    private final @NotNull RtCollectionContext context;
    private final @NotNull AtomicLong runCount;

    public RtCollectChangedFilesTask(final @NotNull RtCollectionContext context, final @NotNull RtCollector collector, final @NotNull AtomicLong runCount)
    {
        this.collector = collector;
        this.context = context;
        this.runCount = runCount;
    }

    @Override
    public void run()
    {
        log.info(messageWithPrefix("Collection STARTED"));

        final RtBenchmarkTime bmTime = RtBenchmark.createTime();
        try
        {
            collector.collect(context);
            log.info(messageWithPrefix("Collection FINISHED"));
            RtBenchmark.log(RtBenchmark.Actions.COLLECTING,
                            RtBenchmark.What.OVERVIEW,
                            "Collection FINISHED",
                            bmTime);
        }
        catch (final Throwable e)
        {
            // Any Throwable, including errors, is logged here and not rethrown, so the runCount
            // increment below still happens.
            log.error(messageWithPrefix("Collection FAILED"), e);
            RtBenchmark.log(RtBenchmark.Actions.COLLECTING,
                            RtBenchmark.What.OVERVIEW,
                            "Collection FAILED",
                            bmTime);
        }

        // The AtomicLong lets the counter be shared with other threads without further locking.
        runCount.incrementAndGet();
    }

    private @NotNull String messageWithPrefix(final @NotNull String prefix)
    {
        final String repositoryId = context.getConfiguration().id();
        final String providerId = context.getConfiguration().connectionConfiguration().getProviderId();
        // Produces text such as "Collection STARTED for repository R (P)" from the repository id
        // and the provider id.
        return prefix + String.format(" for repository %s (%s)",
                                      repositoryId,
                                      providerId);
    }
}
