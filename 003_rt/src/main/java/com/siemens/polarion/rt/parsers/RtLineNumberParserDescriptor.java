package com.siemens.polarion.rt.parsers;

import com.siemens.polarion.rt.parsers.api.RtParserDescriptor;

import org.jetbrains.annotations.NotNull;

/**
 * Descriptor of parsers whose positions are text line numbers (the Java and the XML parser).
 */
public class RtLineNumberParserDescriptor implements RtParserDescriptor {

    @Override
    @NotNull
    public String positionMessage(@NotNull String position) {
        return "line " + position;
    }

    @Override
    public boolean providesTextFileLineNumber() {
        return true;
    }
}
