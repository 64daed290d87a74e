package com.siemens.polarion.rt.dataprovider.config;

import com.siemens.polarion.rt.dataprovider.config.impl.RtConfigurationMergeContext;

import org.jetbrains.annotations.NotNull;

/**
 * Visitor pattern interface to provide RT components with merge commands.
 *
 * @param <T> class which actually implements the interface
 */
public interface RtVisitable<T> {

    /**
     * Gives possibility to generate new merge commands by comparing this configuration with the new one.
     *
     * @param mergeContext  context of merging, it contains information like ID of the current processing element.
     * @param visitor       actual object generating merge commands. All commands generated here should be added there.
     * @param newConfiguration new configuration to merge with
     */
    void accept(@NotNull RtConfigurationMergeContext mergeContext, @NotNull RtConfigurationMergeVisitor visitor,
            @NotNull T newConfiguration);

}
