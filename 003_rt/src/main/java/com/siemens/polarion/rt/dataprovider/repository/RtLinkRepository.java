/*
 * Reads and deletes trace links, each tied to a source file, through Spring Data name-derived
 * queries and two native PostgreSQL DELETE ... USING statements. Lookups return the links of one
 * object, optionally within one project. They are sorted by the file's repository, path and name,
 * then parser id and link id, so the order is stable between calls. Deletes narrow by file,
 * parser, project, repository, branch or folder. The two folder deletes find their rows by joining
 * source_file, so they only match while those source-file rows still exist.
 */
package com.siemens.polarion.rt.dataprovider.repository;

import com.siemens.polarion.rt.dataprovider.model.RtLinkEntity;
import com.siemens.polarion.rt.dataprovider.model.RtSourceFileEntity;
import com.siemens.polarion.rt.parsers.api.model.RtObjectType;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface RtLinkRepository extends CrudRepository<RtLinkEntity, Long>
{
	@NotNull
	List<RtLinkEntity> findByObjectTypeAndObjectIdOrderBySourceFileRepositoryIdAscSourceFilePathAscSourceFileNameAscParserIdAscIdAsc(
			@NotNull RtObjectType objectType, 
			@NotNull String objectId
	);

	@NotNull
	List<RtLinkEntity> findByObjectTypeAndObjectIdAndProjectIdOrderBySourceFileRepositoryIdAscSourceFilePathAscSourceFileNameAscParserIdAscIdAsc(
			@NotNull RtObjectType objectType, 
			@NotNull String objectId,
			@NotNull String projectId
	);

	/**
	 * Matches on the source file's primary key rather than on the entity.
	 */
	@NotNull
	List<RtLinkEntity> findBySourceFileId(@NotNull Long sourceFileId);

	void deleteBySourceFileAndParserId(@NotNull RtSourceFileEntity sourceFile, @NotNull String parserId);

	/**
	 * A count of zero means no link refers to the file any more.
	 */
	@NotNull
	Long countBySourceFile(@NotNull RtSourceFileEntity sourceFile);

	void deleteBySourceFile(@NotNull RtSourceFileEntity sourceFile);

	void deleteBySourceFileOwnerProjectIdAndParserId(@NotNull String projectId, @NotNull String parserId);

	void deleteBySourceFileOwnerProjectIdAndParserIdAndSourceFileId(
			@NotNull String projectId, @NotNull String parserId, @NotNull Long sourceFileId
	);

	/**
	 * Bulk delete across every branch of the repository. A slash is appended to the file's path
	 * before the prefix match. So path "src/main/" removes links of files in "src/main" itself and
	 * in "src/main/x", but not in "src/mainx".
	 */
	@Modifying
	@Query(nativeQuery = true, value = 
		"delete "
			+ " from polarion_rt.link l using polarion_rt.source_file s where l.fk_source_file_id=s.c_pk "
			+ " and s.c_owner_project_id = :projectId"
			+ " and s.c_repository_id = :repositoryId "
			+ " and (s.c_path || '/') like (:path || '%')"
	)
	void deleteByOwnerProjectIdAndRepositoryIdAndPathStartingWith(
			@Param("projectId") @NotNull String projectId, 
			@Param("repositoryId") @NotNull String repositoryId, 
			@Param("path") @NotNull String path
	);

	void deleteBySourceFileOwnerProjectIdAndSourceFileRepositoryId(
			@NotNull String projectId, @NotNull String repositoryId
	);

	void deleteBySourceFileOwnerProjectIdAndSourceFileRepositoryIdAndSourceFileBranch(
			@NotNull String projectId, @NotNull String repositoryId, @NotNull String branch
	);

	void deleteBySourceFileOwnerProjectId(@NotNull String projectId);

	/**
	 * Uses the same folder prefix match as the repository-wide delete above, but limited to one
	 * branch through c_branch.
	 */
	@Modifying
	@Query(nativeQuery = true, value = "delete from polarion_rt.link l using polarion_rt.source_file s "
			+ "where l.fk_source_file_id = s.c_pk"
			+ " and s.c_owner_project_id = :projectId"
			+ " and s.c_repository_id = :repositoryId"
			+ " and s.c_branch = :branchId"
			+ " and (s.c_path || '/') like (:path || '%')"
	)
	void deleteByFolder(@Param("projectId") @NotNull String projectId, 
			@Param("repositoryId") @NotNull String repositoryId, 
			@Param("branchId") @NotNull String branchId, 
			@Param("path") @NotNull String path
	);
}
