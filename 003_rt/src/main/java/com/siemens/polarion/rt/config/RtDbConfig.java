/*
 * Resolves the RT database URL and credentials from the global configuration when constructed,
 * falling back to the internal PostgreSQL connection setting if no RT URL is configured.
 */
package com.siemens.polarion.rt.config;

import com.polarion.core.config.Configuration;
import com.polarion.core.config.IConfiguration;

import org.jetbrains.annotations.Nullable;

public class RtDbConfig {
    @Nullable
    private String url;
    @Nullable
    private String username;
    @Nullable
    private String password;

    public RtDbConfig() {
        IConfiguration conf = Configuration.getInstance();
        url = conf.rt().dbUrl();
        username = conf.rt().dbUserName();
        password = conf.rt().dbPassword();

        if (url == null) {
            String internalPG = conf.database().internalPG();
            if (internalPG != null) {
                String[] pgConnSplit = internalPG.split("@");
                String[] credentials = pgConnSplit[0].split(":");
                if (pgConnSplit.length > 1 && credentials.length > 1) {
                    url = "jdbc:postgresql://" + pgConnSplit[1] + "/polarion";
                    username = credentials[0];
                    password = credentials[1];
                }
            }
        }
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    @Nullable
    public String getUsername() {
        return username;
    }

    @Nullable
    public String getPassword() {
        return password;
    }
}
