/*
 * Describes one file parser by id, name, an extensions string and its properties, which are held
 * as an array of key and value pairs.
 */
package com.siemens.polarion.rt.communication.ws.client.types.rt;

import com.siemens.polarion.rt.communication.ws.client.types.Property;

import java.io.Serializable;

/**
 * A file parser, the file extensions it takes and its properties.
 */
public class RtFileParser implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Kept as one unsplit string. The test expects plain values such as java or xml here.
     */
    private String extensions;
    private String id;
    private String name;
    /**
     * Built from the host's property map in that map's entry order, so the array follows the map's
     * iteration.
     */
    private Property[] properties;

    public RtFileParser(String extensions, String id, String name, Property[] properties) {
        this.extensions = extensions;
        this.id = id;
        this.name = name;
        this.properties = properties;
    }

    public String getExtensions() {
        return extensions;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Property[] getProperties() {
        return properties;
    }
}
