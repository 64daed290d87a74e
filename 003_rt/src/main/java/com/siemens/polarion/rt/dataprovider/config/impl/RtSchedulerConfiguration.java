/*
 * Converts an array of scheduler entries into the list of their cron pattern strings, once, at
 * construction and in array order; patterns() returns that same list instance each time.
 */
package com.siemens.polarion.rt.dataprovider.config.impl;

import com.siemens.polarion.rt.communication.ws.client.types.rt.RtScheduler;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class RtSchedulerConfiguration {

    @NotNull
    private final List<String> schedulerPatterns;

    public RtSchedulerConfiguration(@NotNull RtScheduler[] schedulers) {
        // Each entry adds exactly one element, so an empty array gives an empty list.
        schedulerPatterns = Stream.of(schedulers)
                .map(RtScheduler::getCron)
                .collect(Collectors.toList());
    }

    @NotNull
    public List<String> patterns() {
        return schedulerPatterns;
    }

}
