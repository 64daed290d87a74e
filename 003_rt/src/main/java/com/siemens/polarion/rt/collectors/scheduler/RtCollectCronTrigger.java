/*
 * Spring trigger that merges several cron expressions into one schedule, firing at the earliest
 * next time any of them yields, with an option to fire once right away before the first cron time.
 */
package com.siemens.polarion.rt.collectors.scheduler;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.TriggerContext;
import org.springframework.scheduling.support.CronTrigger;

public class RtCollectCronTrigger implements Trigger {

   /**
    * When true, the first call, made before any scheduled execution, returns the current time so
    * the task runs at once.
    */
   private final boolean startImmediately;

   /**
    * Orders null before any date; nextExecutionTime leaves nulls out, so min picks the earliest
    * remaining time.
    */
   private static class ExecutionDateComparator implements Comparator<Date> {
      @Override
      public int compare(Date date1, Date date2) {
         if (date1 == date2) {
            return 0;
         }
         if (date1 == null) {
            return -1;
         }
         if (date2 == null) {
            return 1;
         }
         return date1.compareTo(date2);
      }
   }

   @NotNull
   private final ExecutionDateComparator executionDateComparator = new ExecutionDateComparator();

   @NotNull
   private final Set<CronTrigger> triggers;

   /**
    * @param expressions
    *       collection of cron task expressions
    */
   public RtCollectCronTrigger(@NotNull Collection<String> expressions, boolean startImmediately) {
      triggers = expressions.stream().map(CronTrigger::new).collect(Collectors.toSet());
      this.startImmediately = startImmediately;
   }

   public Date nextExecutionTime(final TriggerContext context) {
      // lastScheduledExecutionTime is null only before the first run, so the immediate start
      // applies once.
      if (context.lastScheduledExecutionTime() == null && startImmediately) {
         return new Date();
      } else {
         // Example: next times of 10:00 and 09:30 give 09:30. With no expressions, or no further
         // dates, the result is null, which tells the Spring scheduler to stop rescheduling.
         return triggers.stream().map(t -> t.nextExecutionTime(context)).filter(Objects::nonNull).min(executionDateComparator).orElse(null);
      }
   }

}
