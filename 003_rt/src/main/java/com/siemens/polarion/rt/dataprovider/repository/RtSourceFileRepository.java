/*
 * Reads and deletes source-file rows keyed by owning project, repository, branch, path, name and
 * extension. The two folder deletes are JPQL bulk statements on the sourceFile entity; Spring Data
 * builds the rest from the method names. The link table's folder deletes find their rows by
 * joining this table, so they must run before these deletes for the same folder.
 */
package com.siemens.polarion.rt.dataprovider.repository;

import com.siemens.polarion.rt.dataprovider.model.RtSourceFileEntity;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface RtSourceFileRepository extends CrudRepository<RtSourceFileEntity, Long> {
	/**
	 * Returns null when no file matches all six keys.
	 */
	@Nullable
	RtSourceFileEntity findByOwnerProjectIdAndRepositoryIdAndBranchAndPathAndNameAndExtension(
			@NotNull String ownerProjectId, 
			@NotNull String repositoryId,
			@NotNull String branch, 
			@NotNull String path, 
			@NotNull String name, 
			@NotNull String extension
	);

	/**
	 * Not narrowed by branch, so it returns matching files from every branch of the repository.
	 */
	@NotNull
	List<RtSourceFileEntity> findByOwnerProjectIdAndRepositoryIdAndExtension(
			@NotNull String ownerProjectId, 
			@NotNull String repositoryId,
			@NotNull String extension
	);

	/**
	 * JPQL bulk delete over all branches. A slash is appended to the file path, and the result
	 * must start with path. For example, "docs/" matches files in "docs" and in "docs/api".
	 */
	@Modifying
	@Query("delete from sourceFile c where c.ownerProjectId = :projectId and c.repositoryId = :repositoryId "
			+ "and concat(c.path, '/') like concat(:path, '%')")
	void deleteByOwnerProjectIdAndRepositoryIdAndPathStartingWith(
			@Param("projectId") @NotNull String projectId, 
			@Param("repositoryId") @NotNull String repositoryId, 
			@Param("path") @NotNull String path
	);

	void deleteByOwnerProjectIdAndRepositoryId(@NotNull String projectId, @NotNull String repositoryId);
	
	void deleteByOwnerProjectIdAndRepositoryIdAndBranch(
			@NotNull String projectId, @NotNull String repositoryId, @NotNull String branch
	);
	
	void deleteByOwnerProjectId(@NotNull String projectId);

	void deleteById(@NotNull Long id);

	/**
	 * Same prefix match as the delete above, limited to one branch; the Java parameter branchId
	 * binds to :branch.
	 */
	@Modifying
	@Query("delete from sourceFile c where c.ownerProjectId = :projectId and c.repositoryId = :repositoryId"
			+ " and c.branch = :branch and concat(c.path, '/') like concat(:path, '%')")
	void deleteByFolder	(
			@Param("projectId") @NotNull String projectId, 
			@Param("repositoryId") @NotNull String repositoryId,
			@Param("branch") @NotNull String branchId, 
			@Param("path") @NotNull String path
	);
}
