package com.siemens.polarion.rt.dataprovider.config;

import com.siemens.polarion.rt.dataprovider.config.impl.RtConfigurationUpdateInfo;

import org.jetbrains.annotations.NotNull;

/**
 * Intended for receiving notifications of any changes received from the Backend
 */
public interface RtConfigurationChangeListener {

    /**
     * Invoked on any configuration change received from the Backend.
     *
     * @param updateInfo information about configuration change
     */
    void configurationChanged(@NotNull RtConfigurationUpdateInfo updateInfo);

}
