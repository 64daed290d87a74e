// Stand-in for the host's settings: a Java properties file named by the system property
// "polarion.config"; system properties of the same names override its values.
package com.polarion.core.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Configuration implements IConfiguration {

    public static final String CONFIG_FILE_PROPERTY = "polarion.config";

    private static final Configuration INSTANCE = new Configuration();

    private Properties fileProperties;
    private String loadedFrom;

    private Configuration() {
    }

    @NotNull
    public static IConfiguration getInstance() {
        return INSTANCE;
    }

    /** The value of a setting: a system property first, then the settings file. */
    @Nullable
    public static String get(@NotNull String key) {
        String value = System.getProperty(key);
        if (value == null) {
            value = INSTANCE.properties().getProperty(key);
        }
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private synchronized Properties properties() {
        String path = System.getProperty(CONFIG_FILE_PROPERTY);
        if (fileProperties == null || (path != null && !path.equals(loadedFrom))) {
            fileProperties = new Properties();
            loadedFrom = path;
            if (path != null && new File(path).isFile()) {
                try (InputStream in = Files.newInputStream(new File(path).toPath())) {
                    fileProperties.load(in);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return fileProperties;
    }

    private static boolean flag(String key, boolean defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    private static long number(String key, long defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : Long.parseLong(value);
    }

    @Nullable
    private static URL url(String key) {
        return url(key, null);
    }

    @Nullable
    private static URL url(String key, @Nullable String defaultValue) {
        String value = get(key);
        if (value == null) {
            value = defaultValue;
        }
        try {
            return value == null ? null : new URL(value);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Setting " + key + " is no URL: " + value, e);
        }
    }

    @Override
    public IRtConfiguration rt() {
        return new IRtConfiguration() {
            @Override
            public boolean dataCollectingEnabled() {
                return flag("rt.dataCollectingEnabled", true);
            }

            @Override
            public boolean recreateOnStartup() {
                return flag("rt.recreateOnStartup", false);
            }

            @Override
            public boolean startRtServer() {
                return flag("rt.startRtServer", false);
            }

            @Override
            public long configurationUpdateDelay() {
                return number("rt.configurationUpdateDelay", 60000);
            }

            @Override
            public String dbUrl() {
                return get("rt.dbUrl");
            }

            @Override
            public String dbUserName() {
                return get("rt.dbUserName");
            }

            @Override
            public String dbPassword() {
                return get("rt.dbPassword");
            }

            @Override
            public URL url() {
                return Configuration.url("rt.url");
            }

            @Override
            public URL writerUrl() {
                return Configuration.url("rt.writerUrl");
            }

            @Override
            public String polarionUrl() {
                return get("rt.polarionUrl");
            }

            @Override
            public String sharedSecret() {
                return get("rt.sharedSecret");
            }

            @Override
            public long tokenLifeTime() {
                return number("rt.tokenLifeTime", 60000);
            }
        };
    }

    @Override
    public IDatabaseConfiguration database() {
        return () -> get("database.internalPG");
    }

    @Override
    public URL getBaseURL() {
        return url("base.url", "http://localhost");
    }

    @Override
    public File externalPropertyFile() {
        String path = System.getProperty(CONFIG_FILE_PROPERTY);
        return new File(path == null ? "polarion.properties" : path);
    }
}
