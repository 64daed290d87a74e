/*
 * Builds an element: position, type and id are each set by a call that returns the builder for
 * chaining, and links are added, before build.
 */
package com.siemens.polarion.rt.parsers.api;

import com.siemens.polarion.rt.parsers.api.model.RtElement;
import com.siemens.polarion.rt.parsers.api.model.RtLink;
import com.siemens.polarion.rt.parsers.api.model.RtPosition;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Builds an element; position, type and id are required.
 */
public interface RtElementBuilder {
    @NotNull
    RtElementBuilder position(@NotNull RtPosition position);

    @NotNull
    RtElementBuilder type(@NotNull String type);

    @NotNull
    RtElementBuilder id(@NotNull String id);

    /**
     * Takes a list, so the links of a whole comment can be added in one call.
     */
    @NotNull
    RtElementBuilder addLinks(@NotNull List<RtLink> links);

    @NotNull
    RtElement build();
}
