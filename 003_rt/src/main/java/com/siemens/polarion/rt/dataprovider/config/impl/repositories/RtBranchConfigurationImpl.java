package com.siemens.polarion.rt.dataprovider.config.impl.repositories;

import com.polarion.subterra.base.location.ILocation;
import com.siemens.polarion.rt.collectors.api.RtBranchConfiguration;
import com.siemens.polarion.rt.dataprovider.config.RtConfigurationMergeVisitor;
import com.siemens.polarion.rt.dataprovider.config.RtVisitable;
import com.siemens.polarion.rt.dataprovider.config.impl.RtConfigurationMergeContext;

import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Implements {@link RtBranchConfiguration} interface.
 * Stores information about single repository branch
 */
public class RtBranchConfigurationImpl implements RtBranchConfiguration, RtVisitable<RtBranchConfigurationImpl> {

	/**
	 * Id of this branch
	 */
	@NotNull
	private String id;
	/**
	 * Set of absolute {@link ILocation locations} that should be collected in this branch
	 * They are composed from the branch location and the relative sublocations
	 */
	@NotNull
	private Set<ILocation> locations;

	public RtBranchConfigurationImpl(final @NotNull String id, final @NotNull ILocation location, final @NotNull Set<ILocation> sublocations) {
		this.id = id;
		// Each sublocation is resolved against the branch location. The result is a set, so
		// sublocations that resolve to the same absolute location are kept only once.
		this.locations = sublocations.stream().map(path -> path.getAbsoluteLocation(location)).collect(Collectors.toSet());
	}

	@Override
	@NotNull
	public String id() {
		return id;
	}

	@Override
	@NotNull
	public Set<ILocation> locations() {
		return locations;
	}

	@Override
	public void accept(final @NotNull RtConfigurationMergeContext context,
			final @NotNull RtConfigurationMergeVisitor visitor,
			final @NotNull RtBranchConfigurationImpl newValue) {
		// The visitor does the whole merge of a branch, because a branch has no child
		// configurations to visit.
		visitor.merge(context, this, newValue);
	}

}
