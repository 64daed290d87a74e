/*
 * Groups the elements parsed from one file with that file's properties and the id of the parser
 * that produced them. addElements appends, so it can be called more than once. elements returns an
 * unmodifiable view of the list, which reflects later additions.
 */
package com.siemens.polarion.rt.parsers.model;

import com.siemens.polarion.rt.collectors.api.model.RtFileProperties;
import com.siemens.polarion.rt.parsers.RtParseResult;
import com.siemens.polarion.rt.parsers.api.model.RtElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RtParseResultImpl implements RtParseResult
{
	@NotNull
	private final RtFileProperties fileInfo;

	@NotNull
	private final List<RtElement> elements = new ArrayList<>();

	@NotNull
	private String parserId;

	public RtParseResultImpl(@NotNull RtFileProperties fileInfo, @NotNull String parserId) {
		this.fileInfo = fileInfo;
		this.parserId = parserId;
	}

	/**
	 * Entries are copied in order, and duplicates are kept.
	 */
	public void addElements(@NotNull List<RtElement> elements) {
		this.elements.addAll(elements);
	}

	@NotNull
	@Override
	public RtFileProperties fileInfo() {
		return fileInfo;
	}

	@NotNull
	@Override
	public Collection<RtElement> elements() {
		return Collections.unmodifiableList(elements);
	}

	@NotNull
	@Override
	public String parserId() {
		return parserId;
	}
}
