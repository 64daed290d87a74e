package com.siemens.polarion.rt.parsers.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Describes the positions a parser stores; contributed with the parser (attribute "descriptor").
 */
public interface RtParserDescriptor {
    /**
     * Label of a stored position value, shown when links are listed.
     */
    @Nullable
    String positionMessage(@NotNull String position);

    /**
     * True when positions are line numbers of a text file, so they can be used in a link to the file.
     */
    boolean providesTextFileLineNumber();
}
