/*
 * Per-file parsing context handed to parsers. It exposes the parser configuration's id and
 * properties, the source file and its project, one shared model factory, link parsing for comment
 * text, and debug-level logging of parse errors.
 */
package com.siemens.polarion.rt.parsers;

import com.siemens.polarion.rt.collectors.api.model.RtFile;
import com.siemens.polarion.rt.dataprovider.config.impl.parsers.RtParserConfiguration;
import com.siemens.polarion.rt.parsers.api.RtParserProperties;
import com.siemens.polarion.rt.parsers.api.RtParsingContext;
import com.siemens.polarion.rt.parsers.api.RtParsingModelFactory;
import com.siemens.polarion.rt.parsers.api.model.RtLink;
import com.siemens.polarion.rt.parsers.api.model.RtPosition;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RtParsingContextImpl implements RtParsingContext {
    @NotNull
    private final RtParserConfiguration parserConfiguration;
    @NotNull
    private final RtFile sourceFile;
    @NotNull
    private final RtParsingModelFactoryImpl modelFactory = new RtParsingModelFactoryImpl();

    @NotNull
    private Logger log = Logger.getLogger(RtParsingContextImpl.class);

    public RtParsingContextImpl(@NotNull RtParserConfiguration parserConfiguration, @NotNull RtFile sourceFile) {
        this.parserConfiguration = parserConfiguration;
        this.sourceFile = sourceFile;
    }

    @NotNull
    public String getParserId() {
        return parserConfiguration.id();
    }

    @Override
    @NotNull
    public String getProjectId() {
        return sourceFile.getFileProperties().getProjectId();
    }

    @NotNull
    public RtParserProperties getParserProperties() {
        // A new wrapper on each call, reading from the same configuration.
        return new RtParserPropertiesImpl(parserConfiguration);
    }

    @Override
    @NotNull
    public RtFile getFile() {
        return sourceFile;
    }

    @Override
    @NotNull
    public RtParsingModelFactory create() {
        return modelFactory;
    }

    @Override
    @NotNull
    public List<RtLink> parseLinks(@NotNull String text, @NotNull RtPosition position) {
        // A fresh RtLinksParser per call, since that parser holds its scanning state in fields.
        return new RtLinksParser(text, position, this).parse();
    }

    @Override
    @SuppressWarnings ("rawtypes")
    public void logParseError(@NotNull RtPosition lineNumber, @NotNull String errorMessage, @NotNull Class forClass) {
        // Replaced only when the class name differs, so repeated errors from one class reuse the
        // logger; it stays set for later calls.
        if (!forClass.getName().equals(log.getName())) {
            log = Logger.getLogger(forClass);
        }
        if (log.isDebugEnabled()) {
            log.debug("Error while parsing file " + sourceFile.getFileProperties() + " at line " + lineNumber.value() +
                    ": " + errorMessage);
        }
    }
}
