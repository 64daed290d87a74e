/*
 * Builds a link from a position, an optional role and an optional message set by chained calls.
 * workItem sets the work-item reference and builds at once, so any role or message set after it
 * does not affect the returned link. The builder's state is not reset afterwards, so a second
 * workItem call produces another link with the same position, role and message.
 */
package com.siemens.polarion.rt.parsers.model;

import com.polarion.core.util.ObjectUtils;
import com.siemens.polarion.rt.parsers.api.RtLinkBuilder;
import com.siemens.polarion.rt.parsers.api.model.RtLink;
import com.siemens.polarion.rt.parsers.api.model.RtObjectReference;
import com.siemens.polarion.rt.parsers.api.model.RtObjectType;
import com.siemens.polarion.rt.parsers.api.model.RtPosition;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtLinkBuilderImpl implements RtLinkBuilder
{
	@Nullable
	private RtPosition lineNumber;
	@Nullable
	private RtObjectReference objectReference;
	@Nullable
	private String role;
	@Nullable
	private String message;

	@NotNull
	public RtLinkBuilder position(@NotNull RtPosition position) {
		lineNumber = position;
		return this;
	}

	@NotNull
	public RtLink workItem(@NotNull String projectId, @NotNull String workItemId, @Nullable String revision) {
		objectReference = new RtObjectReferenceImpl(RtObjectType.WORK_ITEM, projectId, workItemId, revision);
		return build();
	}

	@NotNull
	public RtLinkBuilder role(@NotNull String role) {
		this.role = role;
		return this;
	}

	@NotNull
	public RtLinkBuilder message(@NotNull String message) {
		this.message = message;
		return this;
	}

	@NotNull
	private RtLink build() {
		// Position and reference go through ObjectUtils.notNullArgument, so position must be set
		// before workItem is called.
		RtLinkImpl link = new RtLinkImpl(ObjectUtils.notNullArgument("Line number", lineNumber),
				ObjectUtils.notNullArgument("Object reference (workItem)", objectReference));
		link.setRole(role);
		// A null message is skipped. An empty one is ignored by appendMessage, so the link's
		// message stays null in both cases.
		if (message != null) {
			link.appendMessage(message);
		}

		return link;
	}
}
