package com.siemens.polarion.rt.parsers.api.model;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A declaration or XML element that carries links: its id (e.g. "pkg.Outer.method(int)"), type and
 * position.
 */
public interface RtElement {
    @NotNull
    RtPosition getPosition();

    @NotNull
    String getType();

    @NotNull
    String getId();

    @NotNull
    List<RtLink> getLinks();
}
