/*
 * Checks that merge commands queued for a project's repository still run when that repository's
 * collection is already under way and then throws.
 */
package com.siemens.polarion.rt.collectors.scheduler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.siemens.polarion.rt.communication.ws.client.types.rt.RtScheduler;
import com.siemens.polarion.rt.dataprovider.config.RtConfigurationProjectScopeMergeCommand;
import com.siemens.polarion.rt.dataprovider.config.RtProjectRepositoryId;
import com.siemens.polarion.rt.dataprovider.config.impl.RtSchedulerConfiguration;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

class RtCollectSchedulerTest {

    @Test
    void runsQueuedMergeCommandsWhenTheCollectionFails() throws Exception {
        // Spring's task scheduler must be initialized before any task is handed to it.
        ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
        taskScheduler.initialize();
        RtCollectSchedulerImpl scheduler = new RtCollectSchedulerImpl(taskScheduler);
        CountDownLatch go = new CountDownLatch(1);
        CountDownLatch merged = new CountDownLatch(1);
        // The cron fields are second, minute, hour, day, month and weekday, so this schedule fires
        // only at midnight on January 1 and cannot be what runs the task within the test's wait.
        scheduler.schedule("P", "code/git", new RtSchedulerConfiguration(new RtScheduler[] {new RtScheduler("0 0 0 1 1 *")}),
                true, false, () -> {
                    try {
                        // Holding the task here keeps the collection in progress while the merge
                        // commands are queued, so they are added behind a running collection that
                        // then fails.
                        go.await();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that catching the exception clears.
                        Thread.currentThread().interrupt();
                    }
                    throw new IllegalStateException("collection failed");
                });
        // The command is keyed by the same project and repository as the schedule, and it signals
        // the latch when it is processed.
        scheduler.addMergeCommands(Map.of(new RtProjectRepositoryId("P", "code/git"), List.of(new RtConfigurationProjectScopeMergeCommand() {
            public void process() {
                merged.countDown();
            }

            public String getProjectId() {
                return "P";
            }
        })));
        // Releases the collection, which then throws.
        go.countDown();
        // The bounded wait turns a merge command that never runs into a failure instead of a hung
        // test.
        assertTrue(merged.await(10, TimeUnit.SECONDS), "the queued merge command ran");
        taskScheduler.shutdown();
    }
}
