/*
 * Declares the store for RT data: last processed revisions per project, repository and branch;
 * parsed links and their source files; and stored project configurations. Deletes are offered at
 * project, repository, branch, folder and parser level. getConfigurationsRevisions gives the
 * project-to-revision map that RtConfigurationCommunicationTransport.receiveConfigurations takes.
 * updateConfigurations accepts the map that call returns, null entries included. So revisions can
 * be read, changes fetched, and the results written back without reshaping.
 */
package com.siemens.polarion.rt.dataprovider.service;

import com.polarion.subterra.base.location.ILocation;
import com.siemens.polarion.rt.communication.connection.links.RtLinkData;
import com.siemens.polarion.rt.dataprovider.model.RtConfigurationEntity;
import com.siemens.polarion.rt.parsers.RtParseResult;
import com.siemens.polarion.rt.parsers.api.model.RtObjectType;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RtDataProviderService {

	/**
	 * Returns null when no revision is stored for this project, repository and branch.
	 */
	@Nullable
	String getLastProcessedRevision(@NotNull String projectId, @NotNull String repositoryId, @NotNull String branch);
	
	/**
	 * The revision is stored as a string, the same type getLastProcessedRevision returns.
	 */
	void saveLastProcessedRevision(@NotNull String projectId, @NotNull String repositoryId,
			@NotNull String branch, @NotNull String revision);

	void deleteLastProcessedRevisionsByProject(@NotNull String projectId);
	void deleteRepositoryLastProcessedRevisions(@NotNull String projectId, @NotNull String repositoryId);
	void deleteBranchLastProcessedRevisions(@NotNull String projectId, @NotNull String repositoryId,
			@NotNull String branch);
	
	/**
	 * This overload takes no project id; the one below narrows the lookup to a single project.
	 */
	@NotNull
	List<RtLinkData> listLinks(@NotNull RtObjectType objectType, @NotNull String objectId);
	@NotNull
	List<RtLinkData> listLinks(@NotNull String projectId, @NotNull RtObjectType objectType, @NotNull String objectId);

	boolean fileExists(@NotNull String projectId, @NotNull String repositoryId, @NotNull String branch, 
			@NotNull ILocation location);
	
	void saveParseResult(@NotNull RtParseResult parseResult);
	
	/**
	 * Takes no branch argument, unlike deleteBranchLocationRelatedLinks, which narrows to one
	 * branch and an ILocation.
	 */
	void deleteFolderRelatedLinks(@NotNull String projectId, @NotNull String repositoryId, @NotNull String path);
	
	void deleteBranchLocationRelatedLinks(
			@NotNull String projectId, @NotNull String repositoryId, @NotNull String branch, 
			@NotNull ILocation location
	);

	void deleteSourceFilesByProject(@NotNull String projectId);
	void deleteSourceFilesByRepository(@NotNull String projectId, @NotNull String repositoryId);
	void deleteSourceFilesByBranch(@NotNull String projectId, @NotNull String repositoryId, @NotNull String branch);
	
	void deleteLinksByParser(@NotNull String projectId, @NotNull String parserId);
	/**
	 * Narrows by repository and file extension as well as parser, unlike deleteLinksByParser,
	 * which takes only project and parser.
	 */
	void deleteLinksAndUnusedFilesByParserAndExtension(@NotNull String projectId, 
			@NotNull String parserId, @NotNull String repositoryId, @NotNull String extension);
	
	/**
	 * Configuration which is Input argument can be null
	 * it means that configuration will be delete
	 */
	void updateConfiguration(@NotNull String projectId, @Nullable RtConfigurationEntity configuration);
	
	/**
	 * Configurations which are input argument can contain null
	 * it means that those configurations will be delete
	 */
	void updateConfigurations(@NotNull Map<String, RtConfigurationEntity> configurations);
	
	@Nullable
	RtConfigurationEntity getConfiguration(@NotNull String projectId);
	
	@NotNull
	List<RtConfigurationEntity> getConfigurations(@NotNull List<String> projectIds);

	@NotNull
	Map<String, RtConfigurationEntity> getConfigurationsMap();
	
	@NotNull
	Map<String, Long> getConfigurationsRevisions();

}
