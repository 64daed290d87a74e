/*
 * Schedules one cron-driven collection task per project and repository on a Spring TaskScheduler
 * and keeps a descriptor for each, so its state can be checked and it can be cancelled. Merge
 * commands for a repository are queued while its task exists and has not finished. They run right
 * after a collection ends, or when the task is replaced or cancelled while idle, so they never
 * overlap a collection. One reentrant lock guards both maps, and helpers that take it again can be
 * called inside locked blocks. The collection itself runs outside the lock.
 */
package com.siemens.polarion.rt.collectors.scheduler;

import static com.polarion.core.util.locks.LockUtils.doWithLock;
import static com.polarion.core.util.locks.LockUtils.doWithLockVoid;
import static com.siemens.polarion.rt.collectors.scheduler.RtCollectTaskExecDescriptor.CollectTaskStatus.RUNNING;

import com.polarion.core.util.logging.Logger;
import com.siemens.polarion.rt.collectors.scheduler.RtCollectTaskExecDescriptor.CollectTaskStatus;
import com.siemens.polarion.rt.dataprovider.config.RtConfigurationProjectScopeMergeCommand;
import com.siemens.polarion.rt.dataprovider.config.RtProjectRepositoryId;
import com.siemens.polarion.rt.dataprovider.config.impl.RtSchedulerConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

@Component
public class RtCollectSchedulerImpl implements RtCollectScheduler {

   private static final Logger LOGGER = Logger.getLogger(RtCollectSchedulerImpl.class);

   @NotNull
   private final TaskScheduler scheduler;

   /**
    * Holds at most one descriptor per project and repository; schedule replaces it and
    * cancelOldTasks removes it.
    */
   @NotNull
   private final Map<RtProjectRepositoryId, RtCollectTaskExecDescriptor> collectionTasks = new HashMap<>();

   /**
    * Queued merge commands per project and repository, drained by processExistingMergeCommands.
    */
   @NotNull
   private final Map<RtProjectRepositoryId, List<RtConfigurationProjectScopeMergeCommand>> mergeCommands = new HashMap<>();

   @NotNull
   private ReentrantLock lock = new ReentrantLock();

   @Autowired
   public RtCollectSchedulerImpl(@NotNull TaskScheduler scheduler) {
      this.scheduler = scheduler;
   }

   @Override
   public void addMergeCommands(@NotNull Map<RtProjectRepositoryId, List<RtConfigurationProjectScopeMergeCommand>> commandsMap) {
      doWithLockVoid(lock, () -> commandsMap.entrySet().forEach(entry -> {
         RtProjectRepositoryId projectRepoId = entry.getKey();
         RtCollectTaskExecDescriptor taskDescriptor = collectionTasks.get(projectRepoId);
         List<RtConfigurationProjectScopeMergeCommand> commands = entry.getValue();
         // A done future means the task will not run again, whether cancelled or its trigger
         // ended, so nothing would drain the queue; the commands therefore run now, still under
         // the lock.
         if (taskDescriptor != null && taskDescriptor.getFuture().isDone()) {
            commands.stream().forEach(command -> command.process());
         }
         else {
            List<RtConfigurationProjectScopeMergeCommand> existingCommands =
                  mergeCommands.computeIfAbsent(projectRepoId, c -> new ArrayList<>());
            if (commands != null) {
               existingCommands.addAll(commands);
            }
         }
      }));
   }

   @Override
   public void schedule(@NotNull String projectId, @NotNull String repoId, @NotNull RtSchedulerConfiguration schedulerConf,
                        boolean startImmediately, boolean waitForFinish, @NotNull Runnable task) {
      RtProjectRepositoryId projectRepoId = new RtProjectRepositoryId(projectId, repoId);
      // Cancelling, merging and rescheduling happen in one locked block, so no other call sees the
      // repository without a task in between.
      ScheduledFuture taskFuture = doWithLock(lock, () -> {
            RtCollectTaskExecDescriptor taskToCancel = cancelExistingTask(projectRepoId);
            // If the old task is in the middle of a collection, its own finally block runs the
            // queued merges, so they run here only when it is idle or absent.
            if (!isTaskRunning(taskToCancel)) {
               executeMergeCommands(projectRepoId);
            }
            // The runnable handed to the scheduler is wrapped so that every firing goes through
            // executeTask and its status checks.
            return scheduleNewTask(projectRepoId, schedulerConf, startImmediately, () -> executeTask(task, projectRepoId));
      });
      if (taskFuture != null && waitForFinish) {
         waitForFinish(projectId, repoId, taskFuture);
      }
   }

   private void executeTask(@NotNull Runnable task, @NotNull RtProjectRepositoryId projectRepoId) {
      RtCollectTaskExecDescriptor taskDescriptor = doWithLock(lock, () -> collectionTasks.get(projectRepoId));
      // The descriptor is gone after cancelExistingTask removed it without a replacement, and this
      // firing then does nothing.
      if (taskDescriptor == null) {
         return;
      }
      CollectTaskStatus status = doWithLock(lock, () -> {
         if (!taskDescriptor.isCancelled()) {
            taskDescriptor.setRunning();
         }
         return taskDescriptor.getStatus();
      });
      // The status check and setRunning happen in one locked step, so cancelTask, which marks only
      // tasks that are not running as CANCELLED, cannot act between them.
      if (status != RUNNING) {
         return;
      }
      // The collection runs without the lock. Merge commands run after it, even when it fails, so
      // they never overlap a collection.
      try {
         runTask(task);
      }
      finally {
         executeMergeCommands(projectRepoId);
         doWithLockVoid(lock, () -> taskDescriptor.setStopped());
      }
   }

   private void executeMergeCommands(@NotNull RtProjectRepositoryId projectRepoId) {
      doWithLockVoid(lock, () -> processExistingMergeCommands(projectRepoId));
   }

   private void processExistingMergeCommands(@NotNull RtProjectRepositoryId projectRepoId) {
      List<RtConfigurationProjectScopeMergeCommand> commands = mergeCommands.remove(projectRepoId);
      if (commands != null) {
         commands.forEach(RtConfigurationProjectScopeMergeCommand::process);
      }
   }

   private void waitForFinish(@NotNull String projectId, @NotNull String repoId, @NotNull ScheduledFuture taskFuture) {
      // A failed collection is rethrown unchecked, with the project and repository in the message;
      // an interrupt restores the thread's flag and returns without waiting further.
      try {
         taskFuture.get();
      }
      catch (ExecutionException e) {
         throw new RuntimeException("Task execution is failed for project " + projectId + ", repository " + repoId, e);
      }
      catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
   }

   @Override
   public void cancelTaskForProject(@NotNull String projectId, @Nullable Runnable cleanupTask) {
      // Matching descriptors are cancelled with interruption allowed but stay in collectionTasks;
      // cleanupTask runs while the lock is held.
      doWithLockVoid(lock, () -> {
         for (Map.Entry<RtProjectRepositoryId, RtCollectTaskExecDescriptor> entry : collectionTasks
               .entrySet()) {
            if (Objects.equals(projectId, entry.getKey().getProjectId())) {
               cancelTask(entry.getValue(), true);
            }
         }
         runTask(cleanupTask);
      });
   }

   private void runTask(@Nullable Runnable task) {
      if (task != null) {
         task.run();
      }
   }

   @Nullable
   private RtCollectTaskExecDescriptor cancelExistingTask(@NotNull RtProjectRepositoryId projectRepoId) {
      RtCollectTaskExecDescriptor canceledTask = collectionTasks.remove(projectRepoId);
      if (canceledTask != null) {
         LOGGER.info("Cancel task for project " + projectRepoId.getProjectId() + ", repository " + projectRepoId.getRepoId());
         cancelTask(canceledTask, false);
      }
      return canceledTask;
   }

   @Nullable
   private ScheduledFuture scheduleNewTask(@NotNull RtProjectRepositoryId projectRepoId,
                                           @NotNull RtSchedulerConfiguration schedulerConf,
                                           boolean startImmediately, @NotNull Runnable task) {
      ScheduledFuture<?> future = scheduler.schedule(task, new RtCollectCronTrigger(schedulerConf.patterns(), startImmediately));
      if (future != null) {
         addCollectionTask(projectRepoId, future);
      }
      return future;
   }

   private void addCollectionTask(@NotNull RtProjectRepositoryId projectRepoId, @NotNull ScheduledFuture<?> future) {
      collectionTasks.put(projectRepoId, new RtCollectTaskExecDescriptor(future));
   }

   private boolean cancelTask(@NotNull RtCollectTaskExecDescriptor task, boolean mayInterruptIfRunning) {
      // A running task keeps RUNNING, and executeTask sets it to STOPPED when it ends; only idle
      // tasks are marked CANCELLED.
      boolean cancelled = task.getFuture().cancel(mayInterruptIfRunning);
      if (!task.isRunning()) {
         task.setCancelled();
      }
      return cancelled;
   }

   private boolean isTaskRunning(@Nullable RtCollectTaskExecDescriptor task) {
      if (task != null) {
         return task.isRunning();
      }
      return false;
   }

   @NotNull
   @Override
   public List<String> cancelOldTasks(@NotNull String projectId, @NotNull List<String> configuredRepoIds) {
      // Example: scheduled repositories a, b and c with configured b leave a and c, which are
      // cancelled one at a time, each in its own locked step, and then returned.
      List<String> scheduledRepoIds = doWithLock(lock, () -> getScheduledRepositoryIds(projectId));
      scheduledRepoIds.removeAll(configuredRepoIds);
      scheduledRepoIds.forEach(scheduledRepoId -> {
         RtProjectRepositoryId scheduledId = new RtProjectRepositoryId(projectId, scheduledRepoId);
         doWithLockVoid(lock, () -> {
            RtCollectTaskExecDescriptor task = cancelExistingTask(scheduledId);
            if (!isTaskRunning(task)) {
               executeMergeCommands(scheduledId);
            }
         });
      });
      return scheduledRepoIds;
   }

   @NotNull
   private List<String> getScheduledRepositoryIds(@NotNull String projectId) {
      // Built from the keys of collectionTasks for the given project, so it holds only tasks that
      // have not yet been removed.
      return collectionTasks
            .keySet()
            .stream()
            .filter(compositeId -> compositeId.getProjectId().equals(projectId))
            .map(scheduledProjectTask -> scheduledProjectTask.getRepoId())
            .collect(Collectors.toList());
   }

}
