/*
 * Pairs a file's properties with a supplier that provides its content. getContent returns whatever
 * the supplier yields on each call, and the caller owns that stream, as RtJavaParser shows by
 * closing it.
 */
package com.siemens.polarion.rt.parsers.model;

import com.polarion.core.util.ObjectUtils;
import com.siemens.polarion.rt.collectors.api.model.RtFile;
import com.siemens.polarion.rt.collectors.api.model.RtFileProperties;

import java.io.InputStream;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public class RtFileImpl implements RtFile
{
	@NotNull
	private final RtFileProperties fileProperties;

	@NotNull
	private final Supplier<InputStream> inputStreamSource;

	public RtFileImpl(@NotNull RtFileProperties fileInfo, @NotNull Supplier<InputStream> inputStreamSource) {
		this.fileProperties = fileInfo;
		this.inputStreamSource = inputStreamSource;
	}

	@NotNull
	@Override
	public RtFileProperties getFileProperties() {
		return fileProperties;
	}

	@NotNull
	@Override
	public InputStream getContent() {
		// A null result from the supplier goes through ObjectUtils.notNull rather than being
		// returned directly.
		return ObjectUtils.notNull(this.inputStreamSource.get());
	}
}
