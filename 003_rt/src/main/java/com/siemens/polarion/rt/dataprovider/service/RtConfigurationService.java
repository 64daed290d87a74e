package com.siemens.polarion.rt.dataprovider.service;

import com.siemens.polarion.rt.dataprovider.model.RtConfigurationEntity;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RtConfigurationService {

	/**
	 * Get configuration for specific project.
	 */
	@Nullable
	RtConfigurationEntity getConfigurationFor(@NotNull String projectId, long lastProcessedConfigurationRevision);
	
	/**
	 * Returns the configurations which were updated or added.
	 * Configurations which were removed are mapped to null.
	 * @param projectsAndRevisions provide last processed data
	 * @return map of configurations with projectId as keys
	 */
	@NotNull
	Map<String, RtConfigurationEntity> getConfigurationsToUpdate(@NotNull Map<String, Long> projectsAndRevisions);
}
