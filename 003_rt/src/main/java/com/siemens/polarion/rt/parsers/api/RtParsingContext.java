package com.siemens.polarion.rt.parsers.api;

import com.siemens.polarion.rt.collectors.api.model.RtFile;
import com.siemens.polarion.rt.parsers.api.model.RtLink;
import com.siemens.polarion.rt.parsers.api.model.RtPosition;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * What a parser gets for one file: the file, its project, a factory of model builders, link parsing
 * of comment text and error reporting.
 */
public interface RtParsingContext {
    /**
     * The project of the parsed file; links without a project prefix belong to it.
     */
    @NotNull
    String getProjectId();

    @NotNull
    RtFile getFile();

    @NotNull
    RtParsingModelFactory create();

    /**
     * Links found in the text; the position is that of the text's first line.
     */
    @NotNull
    List<RtLink> parseLinks(@NotNull String text, @NotNull RtPosition position);

    @SuppressWarnings ("rawtypes")
    void logParseError(@NotNull RtPosition lineNumber, @NotNull String errorMessage, @NotNull Class forClass);
}
