/*
 * Fetches per-project configuration entities through a communication transport and pushes every
 * fetched batch into the shared configuration model before handing it back. Both public methods go
 * through receiveConfigurations: the single-project lookup sends a one-entry map with fetchAll set
 * to false, and the bulk update passes the caller's project-to-revision map with fetchAll set to
 * true. Every read therefore also refreshes the model.
 */
package com.siemens.polarion.rt.dataprovider.service.impl;

import com.siemens.polarion.rt.dataprovider.config.RtConfigurationModel;
import com.siemens.polarion.rt.dataprovider.model.RtConfigurationEntity;
import com.siemens.polarion.rt.dataprovider.service.RtConfigurationCommunicationTransport;
import com.siemens.polarion.rt.dataprovider.service.RtConfigurationService;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RtConfigurationServiceImpl implements RtConfigurationService {
    private RtConfigurationCommunicationTransport communicationTransport;
    private RtConfigurationModel configurationModel;

    @Autowired
    public void setConfigurationModel(@NotNull RtConfigurationModel configurationModel) {
        this.configurationModel = configurationModel;
    }

    @Autowired
    public void setCommunicationTransport(@NotNull RtConfigurationCommunicationTransport communicationTransport) {
        this.communicationTransport = communicationTransport;
    }

    @Override
    @Nullable
    public RtConfigurationEntity getConfigurationFor(@NotNull String projectId, long currentRevision) {
        Map<String, Long> map = new HashMap<>();
        map.put(projectId, currentRevision); // add only relevant information
        // The request carries only this project and its revision; get yields null when the
        // transport's map has no entry for projectId, which is why the method is @Nullable.
        return receiveConfigurations(map, false).get(projectId);
    }

    @Override
    @NotNull
    public Map<String, RtConfigurationEntity> getConfigurationsToUpdate(@NotNull Map<String, Long> currentConfsWithRevisions) {
        return receiveConfigurations(currentConfsWithRevisions, true);
    }

    @NotNull
    private Map<String, RtConfigurationEntity> receiveConfigurations(@NotNull Map<String, Long> projectsAndRevisions, boolean fetchAll) {
        Map<String, RtConfigurationEntity> configurationsMap = communicationTransport.receiveConfigurations(projectsAndRevisions, fetchAll);
        // The model is refreshed with exactly the map that is returned, so by the time a caller
        // sees the result the model already holds the same entries.
        configurationModel.updateConfiguration(configurationsMap);
        return configurationsMap;
    }
}
