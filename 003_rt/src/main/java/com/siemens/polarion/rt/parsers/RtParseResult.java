/*
 * Result of one parser run over one file: the parser's id, the file's properties and the elements
 * found.
 */
package com.siemens.polarion.rt.parsers;

import com.siemens.polarion.rt.collectors.api.model.RtFileProperties;
import com.siemens.polarion.rt.parsers.api.model.RtElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface RtParseResult {
    @NotNull
    String parserId();

    @NotNull
    RtFileProperties fileInfo();

    @NotNull
    Collection<RtElement> elements();
}
