/*
 * Spring Data builds the queries for this repository from its method names. It reads and deletes
 * collection-run rows by project, repository and branch, and the three deletes narrow the same key
 * step by step.
 */
package com.siemens.polarion.rt.dataprovider.repository;

import com.siemens.polarion.rt.dataprovider.model.RtCollectionRunEntity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RtCollectionRunRepository extends CrudRepository<RtCollectionRunEntity, Long> {
	/**
	 * Returns null when no row matches all three keys.
	 */
	@Nullable
	RtCollectionRunEntity findByProjectIdAndRepositoryIdAndBranch(
			@NotNull String projectId, 
			@NotNull String repositoryId, 
			@NotNull String branch
	);

	void deleteByProjectId(@NotNull String projectId);
	
	void deleteByProjectIdAndRepositoryId(@NotNull String projectId, @NotNull String repositoryId);

	void deleteByProjectIdAndRepositoryIdAndBranch(
			@NotNull String projectId,
			@NotNull String repositoryId,
			@NotNull String branch
	);
}
