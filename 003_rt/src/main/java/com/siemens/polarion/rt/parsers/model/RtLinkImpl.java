/*
 * A link at a source position to a referenced object, with an optional role and a message built up
 * from parts. The message builder stays null until the first non-empty part arrives, so getMessage
 * returns null rather than an empty string for a link without text. toString renders the link in
 * tag form from the role, reference path, revision and message.
 */
package com.siemens.polarion.rt.parsers.model;

import com.polarion.core.util.ObjectUtils;
import com.polarion.core.util.StringUtils;
import com.siemens.polarion.rt.parsers.api.model.RtLink;
import com.siemens.polarion.rt.parsers.api.model.RtObjectReference;
import com.siemens.polarion.rt.parsers.api.model.RtPosition;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtLinkImpl implements RtLink
{
	@NotNull
	private final RtPosition position;

	@NotNull
	private final RtObjectReference objectReference;

	@Nullable
	private StringBuilder messageBuilder;

	@Nullable
	private String role;

	public RtLinkImpl(@NotNull RtPosition position, @NotNull RtObjectReference objectReference) {
		this.position = position;
		this.objectReference = objectReference;
	}

	@NotNull
	@Override
	public RtPosition getPosition() {
		return position;
	}

	@NotNull
	@Override
	public RtObjectReference getObjectReference() {
		return objectReference;
	}

	@Nullable
	@Override
	public String getMessage() {
		return this.messageBuilder == null? null : ObjectUtils.notNull(this.messageBuilder).toString();
	}

	/**
	 * Empty parts are skipped, and later parts are joined with a single space. For example,
	 * "fixes", "" and "bug" give "fixes bug".
	 */
	public void appendMessage(@NotNull String part) {
		if (!part.isEmpty()) {
			if (this.messageBuilder == null) {
				this.messageBuilder = new StringBuilder(part);
			} else {
				ObjectUtils.notNull(this.messageBuilder).append(" ").append(part);
			}
		}
	}

	@Nullable
	@Override
	public String getRole() {
		return role;
	}

	public void setRole(@Nullable String role) {
		this.role = role;
	}

	@NotNull
	@Override
	public String toString() {
		// For example, role "verifies", path "P/42", revision "5" and message "ok" give
		// "@wi.verifies P/42:5 ok". With no role, revision or message the result is "@wi P/42 ",
		// with a trailing space.
		String role = this.wrappedOrEmpty(".", this.getRole(), null);
		String revision = this.wrappedOrEmpty(":", this.getObjectReference().getObjectRevision(), null);
		String message = StringUtils.getEmptyIfNull(this.getMessage());
		return "@wi" + role + " " + this.getObjectReference().toPath() + revision + " " + message;
	}

	@NotNull
	private String wrappedOrEmpty(@Nullable String prefix, @Nullable String content, @Nullable String suffix) {
		// A null content drops the prefix and the suffix as well, while a null prefix or suffix
		// counts as empty.
		return content != null? StringUtils.getEmptyIfNull(prefix) + content + StringUtils.getEmptyIfNull(suffix) : "";
	}
}
