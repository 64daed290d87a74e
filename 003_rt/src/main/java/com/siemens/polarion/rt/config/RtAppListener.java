/*
 * Runs once the Spring context is refreshed to load RT configurations and start their periodic
 * synchronisation. On a reader node, where data collecting is disabled, it only initialises the
 * configuration model from the stored map. Otherwise it updates the model and schedules
 * fetchConfiguration() to repeat with executionDelay between runs. It may also fetch at once and
 * start a collection for every configuration that has a provider. The constructor reads the global
 * settings and the collect-on-startup flag once, and collaborators arrive through setter injection
 * before the event fires.
 */
package com.siemens.polarion.rt.config;

import com.polarion.core.config.Configuration;
import com.siemens.polarion.rt.collectors.RtCollectEngine;
import com.siemens.polarion.rt.dataprovider.config.RtConfigurationModel;
import com.siemens.polarion.rt.dataprovider.config.impl.RtConfigurationProvider;
import com.siemens.polarion.rt.dataprovider.model.RtConfigurationEntity;
import com.siemens.polarion.rt.dataprovider.service.RtConfigurationService;
import com.siemens.polarion.rt.dataprovider.service.RtDataProviderService;

import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

@Component
public class RtAppListener implements ApplicationListener<ContextRefreshedEvent> {
    private static final Logger log = Logger.getLogger(RtAppListener.class);
    private RtDataProviderService dataProviderService;
    private RtConfigurationService configurationService;
    private TaskScheduler scheduler;
    private RtConfigurationModel configurationModel;
    private RtCollectEngine collectEngine;
    /**
     * Whether the RT server is set to start; together with runCollectingOnStartup it decides
     * whether startup fetches at once.
     */
    private boolean isRtServerStarted;
    /**
     * Milliseconds until the first periodic fetch, and also between the end of one fetch and the
     * start of the next.
     */
    private long executionDelay;
    private boolean runCollectingOnStartup;

    @Autowired
    public RtAppListener(@NotNull final RtConfigProperties rtProperties) {
        this.executionDelay = Configuration.getInstance().rt().configurationUpdateDelay();
        this.isRtServerStarted = Configuration.getInstance().rt().startRtServer();
        this.runCollectingOnStartup = rtProperties.runCollectingOnStartup();
    }

    @Autowired
    public void setScheduler(TaskScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Autowired
    public void setDataProviderService(@NotNull final RtDataProviderService dataProviderService) {
        this.dataProviderService = dataProviderService;
    }

    @Autowired
    public void setConfigurationService(@NotNull final RtConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    @Autowired
    public void setConfigurationModel(@NotNull final RtConfigurationModel configurationModel) {
        this.configurationModel = configurationModel;
    }

    @Autowired
    public void setRtCollectEngine(@NotNull final RtCollectEngine collectEngine) {
        this.collectEngine = collectEngine;
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        final Map<String, RtConfigurationEntity> configurationsMap = dataProviderService.getConfigurationsMap();
        if (!Configuration.getInstance().rt().dataCollectingEnabled()) {
            configurationModel.initConfiguration(configurationsMap);
            log.warn("Current RT node will be used as reader-node only");
            return;
        }
        configurationModel.updateConfiguration(configurationsMap);

        // Registered before the early return below, so periodic fetching runs on every collecting
        // node; each refresh event adds another such task.
        scheduler.scheduleWithFixedDelay(new CollectConfigurationsTask(), getFirstRunTime(), executionDelay);

        // Example: with the server started and no startup collection, the immediate fetch is
        // skipped and left to the scheduled task after executionDelay. Every other combination
        // fetches now.
        if (isRtServerStarted && !runCollectingOnStartup) {
            return;
        }

        fetchConfiguration();

        if (runCollectingOnStartup) {
            // The map is read again so that configurations just stored by fetchConfiguration() are
            // included. Entries with no provider in the model are skipped, and each collection
            // covers the ids of all repositories of its configuration.
            dataProviderService.getConfigurationsMap().entrySet()
                    .forEach(entry -> {
                        final RtConfigurationProvider configurationProvider = configurationModel.getConfigurationProvider(entry.getKey());
                        if (null != configurationProvider) {
                            collectEngine.startCollection(entry.getKey(), configurationProvider.repositoriesProvider().repositories()
                                    .stream().map(r -> r.id()).collect(Collectors.toSet()));
                        }
                    });
        }
    }

    /**
     * Sends the stored revision of each configuration to the configuration service, which returns
     * only the entities that need updating, and saves those.
     */
    private void fetchConfiguration() {
        Map<String, Long> confs = dataProviderService.getConfigurationsRevisions();
        Map<String, RtConfigurationEntity> confsToUpdate = configurationService.getConfigurationsToUpdate(confs);
        dataProviderService.updateConfigurations(confsToUpdate);
    }

    @NotNull
    private Date getFirstRunTime() {
        return new Date(System.currentTimeMillis() + executionDelay);
    }

    private class CollectConfigurationsTask implements Runnable {

        @Override
        public void run() {
            fetchConfiguration();
        }
    }
}
