/*
 * Holds a fixed position, type and id, plus a list of links that grows only through addLinks.
 * getLinks returns an unmodifiable view of that list, so callers cannot change it but do see links
 * added later.
 */
package com.siemens.polarion.rt.parsers.model;

import com.siemens.polarion.rt.parsers.api.model.RtElement;
import com.siemens.polarion.rt.parsers.api.model.RtLink;
import com.siemens.polarion.rt.parsers.api.model.RtPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RtElementImpl implements RtElement
{
	@NotNull
	private final RtPosition position;

	@NotNull
	private final String type;

	@NotNull
	private final String id;

	@NotNull
	private List<RtLink> links = new ArrayList<>();

	public RtElementImpl(@NotNull RtPosition position, @NotNull String type, @NotNull String id) {
		this.position = position;
		this.type = type;
		this.id = id;
	}

	/**
	 * Entries are copied into this element's own list in order, and duplicates are kept.
	 */
	public void addLinks(@NotNull List<RtLink> links) {
		this.links.addAll(links);
	}

	@NotNull
	@Override
	public RtPosition getPosition() {
		return position;
	}

	@NotNull
	@Override
	public String getType() {
		return type;
	}

	@NotNull
	@Override
	public String getId() {
		return id;
	}

	@NotNull
	@Override
	public List<RtLink> getLinks() {
		return Collections.unmodifiableList(links);
	}
}
