/*
 * Collects an element's position, type, id and links through chained setters, and build then
 * creates an RtElementImpl from them. Each setter replaces the previous value, while addLinks
 * appends, so links build up over several calls. build passes type, id and position through
 * ObjectUtils.notNullArgument. The links are copied into the new element's own list, so links
 * added to the builder afterwards do not reach an element that is already built.
 */
package com.siemens.polarion.rt.parsers.model;

import com.polarion.core.util.ObjectUtils;
import com.siemens.polarion.rt.parsers.api.RtElementBuilder;
import com.siemens.polarion.rt.parsers.api.model.RtElement;
import com.siemens.polarion.rt.parsers.api.model.RtLink;
import com.siemens.polarion.rt.parsers.api.model.RtPosition;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtElementBuilderImpl implements RtElementBuilder
{
	@Nullable
	private RtPosition lineNumber;
	@Nullable
	private String type;
	@Nullable
	private String id;
	@NotNull
	private List<RtLink> links = new ArrayList<>();

	@NotNull
	@Override
	public RtElementBuilder position(@NotNull RtPosition position) {
		lineNumber = position;
		return this;
	}

	@NotNull
	@Override
	public RtElementBuilder type(@NotNull String type) {
		this.type = type;
		return this;
	}

	@NotNull
	@Override
	public RtElementBuilder id(@NotNull String id) {
		this.id = id;
		return this;
	}

	@NotNull
	@Override
	public RtElementBuilder addLinks(@NotNull List<RtLink> links) {
		this.links.addAll(links);
		return this;
	}

	@NotNull
	@Override
	public RtElement build() {
		// Each required value goes through ObjectUtils.notNullArgument, with its label, before the
		// element is constructed.
		String elementType = ObjectUtils.notNullArgument("type", type);
		String elementId = ObjectUtils.notNullArgument("id", id);
		RtElementImpl element = new RtElementImpl(
				ObjectUtils.notNullArgument("Line number", lineNumber),
				elementType, elementId);
		element.addLinks(links);
		return element;
	}
}
