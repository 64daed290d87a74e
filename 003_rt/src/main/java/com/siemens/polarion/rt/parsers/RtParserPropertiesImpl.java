/*
 * Adapts a parser configuration to the RtParserProperties interface by passing each lookup to the
 * configuration's property set on every call, so nothing is cached here.
 */
package com.siemens.polarion.rt.parsers;

import com.siemens.polarion.rt.dataprovider.config.impl.parsers.RtParserConfiguration;
import com.siemens.polarion.rt.parsers.api.RtParserProperties;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtParserPropertiesImpl implements RtParserProperties  {

	@NotNull
	private final RtParserConfiguration parserConfiguration;

	public RtParserPropertiesImpl(@NotNull RtParserConfiguration parserConfiguration) {
		this.parserConfiguration = parserConfiguration;
	}

	@Nullable
	public String getProperty(@NotNull String propertyName) {
		return parserConfiguration.properties().property(propertyName);
	}

	@NotNull
	public Set<String> getPropertyNames() {
		return parserConfiguration.properties().propertyNames();
	}

}
