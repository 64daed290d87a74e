// Stand-in for the host's RT settings.
package com.polarion.core.config;

import java.net.URL;

public interface IRtConfiguration {

    boolean dataCollectingEnabled();

    boolean recreateOnStartup();

    boolean startRtServer();

    /** Milliseconds between two fetches of the projects' configurations. */
    long configurationUpdateDelay();

    String dbUrl();

    String dbUserName();

    String dbPassword();

    URL url();

    URL writerUrl();

    String polarionUrl();

    String sharedSecret();

    /** Milliseconds a token stays valid. */
    long tokenLifeTime();
}
