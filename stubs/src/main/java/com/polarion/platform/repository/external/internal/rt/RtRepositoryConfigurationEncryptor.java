// Stand-in for the host's reader of repository connection entries. The stand-in keeps the entries
// in plain text, with no encryption: "svn;id=<id>;url=<root URL>;user=<name>;password=<password>"
// or "git;id=<id>;path=<the clone's .git folder>".
package com.polarion.platform.repository.external.internal.rt;

import com.polarion.platform.repository.driver.svn.ISvnRtRepositoryConfiguration;
import com.polarion.platform.repository.external.IResourceTraceabilityRepositoryConfiguration;
import com.polarion.platform.repository.external.git.IGitRtRepositoryConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class RtRepositoryConfigurationEncryptor {

    @NotNull
    public IResourceTraceabilityRepositoryConfiguration decrypt(@NotNull String entry) {
        String[] parts = entry.split(";");
        Map<String, String> values = new HashMap<>();
        for (int i = 1; i < parts.length; i++) {
            int equals = parts[i].indexOf('=');
            if (equals > 0) {
                values.put(parts[i].substring(0, equals).trim(), parts[i].substring(equals + 1).trim());
            }
        }
        String provider = parts[0].trim();
        String id = values.get("id");
        if (id == null) {
            throw new IllegalArgumentException("Repository entry without id: " + entry);
        }
        if ("svn".equals(provider)) {
            return new ISvnRtRepositoryConfiguration() {
                @Override
                public String getId() {
                    return id;
                }

                @Override
                public String getProviderId() {
                    return provider;
                }

                @Override
                public String getRootURL() {
                    return values.get("url");
                }

                @Override
                public String getUserName() {
                    return values.get("user");
                }

                @Override
                public String getUserPassword() {
                    return values.get("password");
                }
            };
        }
        if ("git".equals(provider)) {
            return new IGitRtRepositoryConfiguration() {
                @Override
                public String getId() {
                    return id;
                }

                @Override
                public String getProviderId() {
                    return provider;
                }

                @Override
                public String getLocalRepository() {
                    return values.get("path");
                }
            };
        }
        throw new IllegalArgumentException("Unknown repository provider in entry: " + entry);
    }
}
