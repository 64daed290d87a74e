/*
 * Contract for scheduling collection tasks per project and repository, cancelling them, and
 * deferring configuration merge commands until no collection for that repository is running.
 */
package com.siemens.polarion.rt.collectors.scheduler;

import com.siemens.polarion.rt.dataprovider.config.RtConfigurationProjectScopeMergeCommand;
import com.siemens.polarion.rt.dataprovider.config.RtProjectRepositoryId;
import com.siemens.polarion.rt.dataprovider.config.impl.RtSchedulerConfiguration;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RtCollectScheduler {

   void addMergeCommands(@NotNull Map<RtProjectRepositoryId, List<RtConfigurationProjectScopeMergeCommand>> commandsMap);

   void schedule(@NotNull String projectId, @NotNull String repoId, @NotNull RtSchedulerConfiguration schedulerConf,
                 boolean startImmediately, boolean waitForFinish, @NotNull Runnable task);

   /**
    * Cancels the project's tasks whose repository ids are not in configuredRepoIds and returns the
    * ids it cancelled.
    */
   @NotNull
   List<String> cancelOldTasks(@NotNull String projectId, @NotNull List<String> configuredRepoIds);

   /**
    * Cancels every task of the project, then runs cleanupTask if one is given.
    */
   void cancelTaskForProject(@NotNull String projectId, @Nullable Runnable cleanupTask);

}
