/*
 * Lets code set properties at runtime and read them back through the Spring environment. Values go
 * into one map, which is registered on the first set as a lowest-precedence MapPropertySource.
 * Later puts into the same map are visible without registering it again.
 */
package com.siemens.polarion.rt.config;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.stereotype.Component;

@Component
public class RtConfigProperties {
    public static final String RUN_COLLECTING_ON_STARTUP_PROPERTY = "com.siemens.polarion.rt.runCollectingOnStartup";

    private static final String PROPERTY_SOURCE = "rtConfigProperties";

    private final ConfigurableEnvironment env;
    private final HashMap<String, Object> properties = new HashMap<>();

    public RtConfigProperties(final ConfigurableEnvironment env) {
        this.env = env;
    }

    protected void setProperty(@NotNull final String propertyKey, @Nullable Object value) {
        properties.put(propertyKey, value);

        PropertySource propertySource = env.getPropertySources().get(PROPERTY_SOURCE);
        if (propertySource == null) {
            env.getPropertySources().addLast(new MapPropertySource(PROPERTY_SOURCE, properties));
        }
    }

    public void runCollectingOnStartup(boolean value) {
        setProperty(RUN_COLLECTING_ON_STARTUP_PROPERTY, value);
    }

    /**
     * Reads through the environment, so a higher-precedence source with the same key wins; an
     * absent key parses as false.
     */
    public boolean runCollectingOnStartup() {
        return Boolean.parseBoolean(env.getProperty(RUN_COLLECTING_ON_STARTUP_PROPERTY));
    }
}
