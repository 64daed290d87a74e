/*
 * Wraps string properties as a key-to-value lookup, built either from an existing map or from an
 * array of web-service Property objects.
 */
package com.siemens.polarion.rt.dataprovider.config.impl;

import com.siemens.polarion.rt.communication.ws.client.types.Property;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtConfigurationPropertiesProvider {

    @NotNull
    private Map<String, String> properties;

    public RtConfigurationPropertiesProvider(@NotNull Map<String, String> properties) {
        // The given map is kept as is, not copied, so later changes to it show through.
        this.properties = properties;
    }

    public RtConfigurationPropertiesProvider(@Nullable Property[] properties) {
        this.properties = new HashMap<>();
        // A null array gives an empty provider. For repeated keys, the later Property overwrites
        // the earlier value.
        if (properties != null) {
            Stream.of(properties).forEach(property -> this.properties.put(property.getKey(), property.getValue()));
        }
    }

    @Nullable
    public String property(@NotNull String key) {
        // Returns null for an unknown key or for a key mapped to null.
        String value = properties.get(key);
        return value == null ? null : String.valueOf(value);
    }

    @NotNull
    public Set<String> propertyNames() {
        // This is the map's live key set, so removing a name from it removes the property.
        return properties.keySet();
    }

}
