/*
 * Holds one key and value pair. The wrapper turns each entry of a parser's property map into one
 * of these so that the entry can be serialized.
 */
package com.siemens.polarion.rt.communication.ws.client.types;

import java.io.Serializable;

/**
 * A named property of a file parser.
 */
public class Property implements Serializable {
    private static final long serialVersionUID = 1L;

    private String key;
    private String value;

    public Property(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
