/*
 * Builds repository collection configurations and per-repository scheduler configurations from
 * connection configurations and categories, then serves lookups on them and drives merging.
 * Connection configurations arrive either as encrypted strings, which are decrypted and keyed by
 * their id, or as a ready map, and both constructors end in the same walk over the categories.
 * Each category repository whose referenced connection exists adds one collection configuration
 * and one scheduler entry under the same generated id, so both stores stay keyed alike. A merge
 * visits the provider first, then each repository that has a match by id in the new value.
 */
package com.siemens.polarion.rt.dataprovider.config.impl.repositories;

import com.polarion.platform.repository.external.IResourceTraceabilityRepositoryConfiguration;
import com.polarion.platform.repository.external.internal.rt.RtRepositoryConfigurationEncryptor;
import com.siemens.polarion.rt.collectors.api.RtRepositoryCollectionConfiguration;
import com.siemens.polarion.rt.communication.ws.client.types.rt.RtCategory;
import com.siemens.polarion.rt.communication.ws.client.types.rt.RtScheduler;
import com.siemens.polarion.rt.dataprovider.config.RtConfigurationMergeVisitor;
import com.siemens.polarion.rt.dataprovider.config.impl.RtConfigurationIdsGenerator;
import com.siemens.polarion.rt.dataprovider.config.impl.RtConfigurationMergeContext;
import com.siemens.polarion.rt.dataprovider.config.impl.RtSchedulerConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements {@link RtRepositoriesConfigurationProvider} interface.
 * Builds repositories configuration from connection configurations and categories
 */
public class RtRepositoriesConfigurationProviderImpl implements RtRepositoriesConfigurationProvider {

	@NotNull
	private List<RtRepositoryCollectionConfigurationImpl> repositories = new ArrayList<>();
	@NotNull
	private Map<String, RtSchedulerConfiguration> schedulers = new HashMap<>();
	/**
	 * Used only by the constructor that receives encrypted connection strings.
	 */
	@NotNull
	private RtRepositoryConfigurationEncryptor encryptor = new RtRepositoryConfigurationEncryptor();

	public RtRepositoriesConfigurationProviderImpl(final @NotNull String[] repositoryConfigurations,
			final @NotNull RtCategory[] categories) {
		generateRepositories(repositoryConfigurations, categories);
	}

	public RtRepositoriesConfigurationProviderImpl(final @NotNull Map<String, IResourceTraceabilityRepositoryConfiguration> connectionConfigMap,
			final @NotNull RtCategory [] categories) {
		generateRepositories(connectionConfigMap, categories);
	}

	private void generateRepositories(final @NotNull String [] conectionConfigurations,
			final @NotNull RtCategory [] categories) {
		// Collectors.toMap throws IllegalStateException on a duplicate key, so two decrypted
		// configurations with the same id make construction fail.
		Map<String, IResourceTraceabilityRepositoryConfiguration> connectionConfigMap =
				Stream.of(conectionConfigurations).map(encrypted -> encryptor.decrypt(encrypted)).
				collect(Collectors.toMap(IResourceTraceabilityRepositoryConfiguration::getId, Function.identity()));
		generateRepositories(connectionConfigMap, categories);
	}

	private void generateRepositories(final @NotNull Map<String, IResourceTraceabilityRepositoryConfiguration> connectionConfigMap,
			final @NotNull RtCategory [] categories) {
		Stream.of(categories).forEach( category -> {
			String categoryId = category.getId();
			final RtScheduler [] schedulersToApply = category.getSchedulers();
			Stream.of(category.getRepositories()).forEach(repo -> {
				// The id joins category id and repository id, so the same repository listed in two
				// categories yields two separate entries.
				String id = RtConfigurationIdsGenerator.generateRepositoryId(categoryId, repo.getId());
				// A repository whose referenced connection is absent from the map is skipped
				// entirely: it gets neither a collection configuration nor a scheduler entry.
				IResourceTraceabilityRepositoryConfiguration connectionConfig = connectionConfigMap.get(repo.getRepository());
				if (connectionConfig != null) {
					this.repositories.add(new RtRepositoryCollectionConfigurationImpl(id, connectionConfig,
							category.getName(), repo));
					RtScheduler [] repoSchedulers = repo.getSchedulers();
					// repository schedulers override the category ones for this repository only
					RtScheduler [] repoSchedulersToApply = schedulersToApply;
					// A null or empty repository scheduler array falls back to the category array;
					// for example, a category with two schedulers and a repository with none
					// stores those two.
					if (repoSchedulers != null && repoSchedulers.length > 0) {
						repoSchedulersToApply = repoSchedulers;
					}
	        		this.schedulers.put(id, new RtSchedulerConfiguration(repoSchedulersToApply));
				}
			});
		});
	}

	@Override
	@NotNull
	public List<RtRepositoryCollectionConfiguration> repositories() {
		// Callers get a read-only view of the live list, not a copy.
		return Collections.unmodifiableList(repositories);
	}

	@Override
	@Nullable
	public RtRepositoryCollectionConfigurationImpl repository(final @NotNull String repositoryId) {
		// Linear scan that keeps the first match, so with duplicate ids the earliest added
		// repository wins.
		Optional<RtRepositoryCollectionConfigurationImpl> matchingRepository = repositories.stream().filter(repo -> repo.id().equals(repositoryId)).findFirst();
		return matchingRepository.orElseGet(() -> null);
	}

	@Override
	@NotNull
	public RtSchedulerConfiguration schedulerFor(final @NotNull String repositoryId) {
		RtSchedulerConfiguration schedulerConf = this.schedulers.get(repositoryId);
		// Ids without an entry, including those of skipped repositories, get a fresh configuration
		// with an empty scheduler array instead of null.
		return schedulerConf == null ? new RtSchedulerConfiguration(new RtScheduler[] {}) : schedulerConf;
	}

	@Override
	public void accept(final @NotNull RtConfigurationMergeContext context,
			final @NotNull RtConfigurationMergeVisitor visitor,
			final @NotNull RtRepositoriesConfigurationProvider newValue) {
		// Provider-level merging runs before any repository-level merging.
		visitor.merge(context, this, newValue);
		// Repositories present only here or only in the new value get no repository-level visit.
		repositories.forEach(repo -> {
			Optional<RtRepositoryCollectionConfiguration> newRepoOptional =
				newValue.repositories().stream().filter(newRepo -> newRepo.id().equals(repo.id())).findFirst();
			if (newRepoOptional.isPresent()) {
				// The repository id is set only for the nested visit and cleared afterwards, so
				// later merge steps do not see the id of a previous repository.
				context.setRepositoryId(repo.id());
				repo.accept(context, visitor, newRepoOptional.get());
				context.setRepositoryId(null);
			}
		});
	}

}
