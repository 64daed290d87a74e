/*
 * When RT is enabled, either by starting an embedded RT server or by configuring an RT URL, the
 * constructor registers a listener for project configuration changes. Outside tests it also sends
 * one notification covering all projects. Each notification goes through RtNotifier, which retries
 * failures on a background thread.
 */
package com.siemens.polarion.rt.communication.connection;

import com.polarion.core.boot.PolarionProperties;
import com.polarion.core.config.Configuration;
import com.polarion.platform.core.PlatformContext;
import com.polarion.platform.internal.service.repository.rt.IRtConfigurationListener;
import com.polarion.platform.internal.service.repository.rt.IRtConfigurationRegistry;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Notifies RT server on startup and on project configuration changes.
 */
public class RtNotificationStartup {

    final static Logger log = Logger.getLogger(RtNotificationStartup.class);
    /**
     * Looked up once during construction from the platform service registry; initListener
     * registers its listener on this instance.
     */
    @NotNull
    private IRtConfigurationRegistry rtConfigRegistry = PlatformContext.getPlatform()
            .lookupService(IRtConfigurationRegistry.class);

    public RtNotificationStartup() {
        if (isRtEnabled()) {
            initListener();
            if (!PolarionProperties.RUNNING_FROM_TESTS) {
                new RtNotifier(new RtRequestFactory()).send();
            }
        }
        log.info("Rt notification service is started");
    }

    private boolean isRtEnabled() {
        if (!Configuration.getInstance().rt().startRtServer() && Configuration.getInstance().rt().url() == null) {
            return false;
        } else {
            return true;
        }
    }

    private void initListener() {
        rtConfigRegistry.addConfigurationChangeListener(new IRtConfigurationListener() {
            @Override
            public void projectConfigurationChanged(@NotNull String projectId) {
                // Each change gets a new notifier and request factory, so each notification keeps
                // its own retry state.
                new RtNotifier(new RtRequestFactory(), projectId).send();
            }
        });
    }
}
