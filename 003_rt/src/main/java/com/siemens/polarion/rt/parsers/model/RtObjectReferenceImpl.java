/*
 * Identifies a referenced object by type, optional project, id and optional revision, all set at
 * construction with no setters. toPath joins the project and the id with '/', so project "P" and
 * id "42" give "P/42". In the shown code only RtLinkBuilderImpl creates instances, always with
 * type WORK_ITEM.
 */
package com.siemens.polarion.rt.parsers.model;

import com.siemens.polarion.rt.parsers.api.model.RtObjectReference;
import com.siemens.polarion.rt.parsers.api.model.RtObjectType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtObjectReferenceImpl implements RtObjectReference
{
	@NotNull
	private final RtObjectType objectType;

	@Nullable
	private final String projectId;

	@NotNull
	private final String objectId;

	@Nullable
	private String objectRevision;

	public RtObjectReferenceImpl(@NotNull RtObjectType objectType, @Nullable String projectId,
	                             @NotNull String objectId, @Nullable String objectRevision) {
		this.objectType = objectType;
		this.projectId = projectId;
		this.objectId = objectId;
		this.objectRevision = objectRevision;
	}

	@NotNull
	@Override
	public RtObjectType getObjectType() {
		return objectType;
	}

	@Nullable
	public String getProjectId() {
		return projectId;
	}

	@NotNull
	public String getObjectId() {
		return objectId;
	}

	@NotNull
	@Override
	public String toPath() {
		return this.projectId + '/' + this.objectId;
	}

	@Nullable
	@Override
	public String getObjectRevision() {
		return this.objectRevision;
	}
}
