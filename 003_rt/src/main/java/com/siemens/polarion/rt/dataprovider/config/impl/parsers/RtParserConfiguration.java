/*
 * Holds one parser's configuration under an id supplied by the caller, along with the service
 * parser's own id, its name, its parsed file extensions and its properties. During configuration
 * merging, accept() puts this parser's id on the shared context, lets the extension list merge
 * against the new configuration's list, and then clears the id again. Visitor code called in
 * between can therefore tell which parser it is working in.
 */
package com.siemens.polarion.rt.dataprovider.config.impl.parsers;

import com.siemens.polarion.rt.communication.ws.client.types.rt.RtFileParser;
import com.siemens.polarion.rt.dataprovider.config.RtConfigurationMergeVisitor;
import com.siemens.polarion.rt.dataprovider.config.RtVisitable;
import com.siemens.polarion.rt.dataprovider.config.impl.RtConfigurationMergeContext;
import com.siemens.polarion.rt.dataprovider.config.impl.RtConfigurationPropertiesProvider;

import org.jetbrains.annotations.NotNull;

/**
 * This class represents configuration for parser.
 */
public class RtParserConfiguration implements RtVisitable<RtParserConfiguration> {

    /**
     * This is the key used for matching. RtParsersConfigurationProviderImpl pairs old and new
     * parsers by this id, not by originalId.
     */
    @NotNull
    private final String id;
    /**
     * The id exactly as the service object carries it. A category-level parser keeps the same
     * original id in every repository it is copied into.
     */
    @NotNull
    private final String originalId;
    @NotNull
    private final String name;
    @NotNull
    private final RtParserFileExtensionsProvider extensions;
    @NotNull
    private final RtConfigurationPropertiesProvider properties;

    public RtParserConfiguration(@NotNull String id,
                                 @NotNull RtFileParser originalParser) {
        this.id = id;
        this.originalId = originalParser.getId();
        this.name = originalParser.getName();
        // A null extension string from the service gives an empty extension list, so such a parser
        // matches no file.
        this.extensions = new RtParserFileExtensionsProvider(originalParser.getExtensions());
        this.properties = new RtConfigurationPropertiesProvider(originalParser.getProperties());
    }

    /**
     * @return generated id for parser.
     */
    @NotNull
    public String id() {
        return id;
    }

    /**
     * @return name of the parser
     */
    @NotNull
    public String name() {
        return name;
    }

    /**
     * @return original id for the parser
     */
    @NotNull
    public String originalId() {
        return originalId;
    }

    /**
     * @return extensions managed by the parser
     */
    @NotNull
    public RtParserFileExtensionsProvider extensions() {
        return extensions;
    }

    /**
     * @return properties for parser
     */
    @NotNull
    public RtConfigurationPropertiesProvider properties() {
        return properties;
    }

    /**
     * @param fileExtension extension which needs to be checked
     * @return true if it contains, otherwise false
     */
    public boolean containsExtension(@NotNull String fileExtension) {
        // The query is normalised the same way as the stored entries, so "pdf" and ".pdf" both
        // match a stored ".pdf".
        return extensions.contains(fileExtension);
    }

    @Override
    public void accept(@NotNull RtConfigurationMergeContext context, @NotNull RtConfigurationMergeVisitor visitor, @NotNull RtParserConfiguration newValue) {
        // Only the extensions are visited. Name and properties take no part in the merge.
        context.setParserId(id);
        extensions.accept(context, visitor, newValue.extensions);
        // The id is cleared afterwards so that repository-level visits that follow do not see a
        // stale parser id.
        context.setParserId(null);
    }
}
