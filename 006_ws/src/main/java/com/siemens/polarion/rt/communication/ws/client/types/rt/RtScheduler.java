package com.siemens.polarion.rt.communication.ws.client.types.rt;

import java.io.Serializable;

/**
 * A cron pattern on which a repository is collected.
 */
public class RtScheduler implements Serializable {
    private static final long serialVersionUID = 1L;

    private String cron;

    public RtScheduler(String cron) {
        this.cron = cron;
    }

    public String getCron() {
        return cron;
    }
}
