/*
 * Supplies fresh parsing-model builders: each call to element() or link() returns a new
 * RtElementBuilderImpl or RtLinkBuilderImpl, so no two callers share the state of one builder.
 */
package com.siemens.polarion.rt.parsers;

import com.siemens.polarion.rt.parsers.api.RtElementBuilder;
import com.siemens.polarion.rt.parsers.api.RtLinkBuilder;
import com.siemens.polarion.rt.parsers.api.RtParsingModelFactory;
import com.siemens.polarion.rt.parsers.model.RtElementBuilderImpl;
import com.siemens.polarion.rt.parsers.model.RtLinkBuilderImpl;

import org.jetbrains.annotations.NotNull;

public class RtParsingModelFactoryImpl implements RtParsingModelFactory {

    @Override
    @NotNull
    public RtElementBuilder element() {
        return new RtElementBuilderImpl();
    }

    @NotNull
    public RtLinkBuilder link() {
        return new RtLinkBuilderImpl();
    }

}
