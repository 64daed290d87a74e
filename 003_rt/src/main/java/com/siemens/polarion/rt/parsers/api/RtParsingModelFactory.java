package com.siemens.polarion.rt.parsers.api;

import org.jetbrains.annotations.NotNull;

/**
 * Creates the builders of the parsing model.
 */
public interface RtParsingModelFactory {
    @NotNull
    RtElementBuilder element();
}
