/*
 * Holds the future of one scheduled collection task together with its status. The status starts
 * STOPPED, becomes RUNNING while a collection runs and returns to STOPPED afterwards, or becomes
 * CANCELLED when the task is cancelled while idle. The fields are not synchronized; the scheduler
 * changes and reads them only while holding its lock.
 */
package com.siemens.polarion.rt.collectors.scheduler;

import static com.siemens.polarion.rt.collectors.scheduler.RtCollectTaskExecDescriptor.CollectTaskStatus.CANCELLED;
import static com.siemens.polarion.rt.collectors.scheduler.RtCollectTaskExecDescriptor.CollectTaskStatus.RUNNING;
import static com.siemens.polarion.rt.collectors.scheduler.RtCollectTaskExecDescriptor.CollectTaskStatus.STOPPED;

import java.util.concurrent.ScheduledFuture;

import org.jetbrains.annotations.NotNull;

public class RtCollectTaskExecDescriptor {

   public enum CollectTaskStatus {RUNNING, STOPPED, CANCELLED}

   @NotNull
   private CollectTaskStatus status;

   @NotNull
   private final ScheduledFuture future;

   public RtCollectTaskExecDescriptor(@NotNull ScheduledFuture future) {
      this.future = future;
      this.status = STOPPED;
   }

   @NotNull
   public ScheduledFuture getFuture() {
      return future;
   }

   @NotNull
   public CollectTaskStatus getStatus() {
      return status;
   }

   public boolean isRunning() {
      if(status == RUNNING) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * CANCELLED is final for the scheduler: executeTask never switches a cancelled descriptor to
    * RUNNING.
    */
   public boolean isCancelled() {
      if(status == CANCELLED) {
         return true;
      } else {
         return false;
      }
   }

   public void setRunning() {
      status = RUNNING;
   }

   public void setStopped() {
      status = STOPPED;
   }

   public void setCancelled() {
      status = CANCELLED;
   }

}
