/*
 * Records that the Spring context is closing so that other code can poll isApplicationStopped();
 * the flag is volatile because it is set on the closing thread and read from others.
 */
package com.siemens.polarion.rt.config;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.stereotype.Component;

@Component
public class RtClosingApplicationListener implements ApplicationListener<ContextClosedEvent> {

    private static final Logger log = Logger.getLogger(RtClosingApplicationListener.class);

    private volatile boolean isApplicationStopped;

    @Override
    public void onApplicationEvent(ContextClosedEvent event) {
        log.info("Rt closing event received");
        isApplicationStopped = true;
    }

    public boolean isApplicationStopped() {
        return isApplicationStopped;
    }
}
