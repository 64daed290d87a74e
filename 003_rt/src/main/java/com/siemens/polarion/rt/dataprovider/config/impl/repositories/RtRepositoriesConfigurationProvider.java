package com.siemens.polarion.rt.dataprovider.config.impl.repositories;

import com.siemens.polarion.rt.collectors.api.RtRepositoryCollectionConfiguration;
import com.siemens.polarion.rt.dataprovider.config.RtVisitable;
import com.siemens.polarion.rt.dataprovider.config.impl.RtSchedulerConfiguration;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides list of repositories defined in configuration
 */
public interface RtRepositoriesConfigurationProvider extends RtVisitable<RtRepositoriesConfigurationProvider> {

	/**
	 * @return Unmodifiable list of all found repositories
	 */
	@NotNull
	List<RtRepositoryCollectionConfiguration> repositories();

	/**
	 * @return {@link RtSchedulerConfiguration} for given repository id or configuration without schedulers
	 */
	@NotNull
	RtSchedulerConfiguration schedulerFor(@NotNull String repositoryId);

	/**
	 * @return {@link RtRepositoryCollectionConfigurationImpl} for given <code>repositoryId</code>
	 */
	@Nullable
	RtRepositoryCollectionConfigurationImpl repository(@NotNull String repositoryId);

}
