/*
 * Reads and deletes stored project configurations, for one project id or for a whole collection of
 * ids, through queries that Spring Data builds from the method names.
 */
package com.siemens.polarion.rt.dataprovider.repository;

import com.siemens.polarion.rt.dataprovider.model.RtConfigurationEntity;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RtConfigurationRepository extends CrudRepository<RtConfigurationEntity, Long> {
	/**
	 * Returns an empty list, not null, when no stored configuration matches.
	 */
	@NotNull
	List<RtConfigurationEntity> findAllByProjectIdIn(@NotNull Collection<String> projectIds);

	/**
	 * Returns null when the project has no stored configuration.
	 */
	@Nullable
	RtConfigurationEntity findByProjectId(@NotNull String projectId);

	void deleteByProjectId(@NotNull String projectId);

	/**
	 * Removes the configuration of every project id in the collection.
	 */
	void deleteByProjectIdIn(@NotNull Collection<String> projectIds);
}
