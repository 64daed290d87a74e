package com.siemens.polarion.rt.parsers.api;

import com.siemens.polarion.rt.parsers.api.exceptions.RtParsingException;
import com.siemens.polarion.rt.parsers.api.model.RtElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A parser contributed under the extension point "com.siemens.polarion.rt.parsers": it reads the
 * context's file and returns the elements that carry links.
 */
public interface RtParser {
    @NotNull
    List<RtElement> parse(@NotNull RtParsingContext context) throws RtParsingException;
}
