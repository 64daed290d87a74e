/*
 * Identifies a source file by project, repository, branch and location, with all four values fixed
 * at construction. toString uses the repository, branch and location path but leaves out the
 * project.
 */
package com.siemens.polarion.rt.parsers.model;

import com.polarion.subterra.base.location.ILocation;
import com.siemens.polarion.rt.collectors.api.model.RtFileProperties;

import org.jetbrains.annotations.NotNull;

public class RtFilePropertiesImpl implements RtFileProperties
{
	@NotNull
	private final String projectId;

	@NotNull
	private final String repositoryId;

	@NotNull
	private final String branch;

	@NotNull
	private final ILocation location;

	public RtFilePropertiesImpl(@NotNull String projectId, @NotNull String repositoryId, @NotNull String branch, @NotNull ILocation location) {
		this.projectId = projectId;
		this.repositoryId = repositoryId;
		this.branch = branch;
		this.location = location;
	}

	@NotNull
	@Override
	public String getProjectId() {
		return projectId;
	}

	@NotNull
	@Override
	public String getRepositoryId() {
		return repositoryId;
	}

	@NotNull
	@Override
	public String getBranch() {
		return branch;
	}

	@NotNull
	@Override
	public ILocation getLocation() {
		return location;
	}

	@Override
	public String toString() {
		// For example, repository "repo", branch "main" and location path "/src/A.java" give
		// "repo:main /src/A.java".
		return this.repositoryId + ":" + this.branch + " " + this.location.getLocationPath();
	}
}
