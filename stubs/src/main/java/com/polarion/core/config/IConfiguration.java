// Stand-in for the host's settings interface: only the members the parts call.
package com.polarion.core.config;

import java.io.File;
import java.net.URL;

public interface IConfiguration {

    IRtConfiguration rt();

    IDatabaseConfiguration database();

    URL getBaseURL();

    File externalPropertyFile();

    interface IDatabaseConfiguration {
        /** The host's internal PostgreSQL as "user:password@host:port", or null. */
        String internalPG();
    }
}
