/*
 * Resolves a parser configuration to a parser instance and to its descriptor; either lookup may
 * yield null, as the annotations allow.
 */
package com.siemens.polarion.rt.parsers;

import com.siemens.polarion.rt.dataprovider.config.impl.parsers.RtParserConfiguration;
import com.siemens.polarion.rt.parsers.api.RtParser;
import com.siemens.polarion.rt.parsers.api.RtParserDescriptor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RtParserProvider {
	@Nullable
	RtParser getParser(@NotNull RtParserConfiguration parserConfiguration);
	@Nullable
	RtParserDescriptor getParserDescriptor(@NotNull RtParserConfiguration parserConfiguration);
}
