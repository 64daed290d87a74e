/*
 * Builds RT configurations in-process by asking the platform's configuration provider for projects
 * changed since the given revisions. Each answer is copied into the web-service types
 * (RtProjectConfiguration, RtConfiguration, RtCategory, RtRepository and their parts) and wrapped
 * in an RtConfigurationEntity. receiveConfigurations drives the flow: it turns the revisions into
 * strings, calls the provider, and converts each non-empty answer through
 * createProjectConfiguration and the create* chain below it. Requested projects the provider did
 * not return are then marked removed with null.
 */
package com.siemens.polarion.rt.dataprovider.service;

import com.polarion.platform.core.PlatformContext;
import com.polarion.platform.internal.service.repository.rt.IRtPolarionConfigurationProvider;
import com.polarion.platform.repository.external.internal.rt.RtPolarionConfiguration;
import com.polarion.platform.repository.external.internal.rt.RtPolarionProjectConfiguration;
import com.siemens.polarion.rt.communication.ws.client.types.Property;
import com.siemens.polarion.rt.communication.ws.client.types.rt.RtBranch;
import com.siemens.polarion.rt.communication.ws.client.types.rt.RtCategory;
import com.siemens.polarion.rt.communication.ws.client.types.rt.RtConfiguration;
import com.siemens.polarion.rt.communication.ws.client.types.rt.RtFileParser;
import com.siemens.polarion.rt.communication.ws.client.types.rt.RtPath;
import com.siemens.polarion.rt.communication.ws.client.types.rt.RtProjectConfiguration;
import com.siemens.polarion.rt.communication.ws.client.types.rt.RtRepository;
import com.siemens.polarion.rt.communication.ws.client.types.rt.RtScheduler;
import com.siemens.polarion.rt.dataprovider.model.RtConfigurationEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtConfigurationLocalCommunicationTransport implements RtConfigurationCommunicationTransport {
	
	@NotNull
	private IRtPolarionConfigurationProvider rtConfigurationProvider;
	
	/**
	 * The provider is looked up from the platform once, so the platform must be available when
	 * this object is constructed.
	 */
	public RtConfigurationLocalCommunicationTransport() {
		this.rtConfigurationProvider = PlatformContext.getPlatform()
				.lookupService(IRtPolarionConfigurationProvider.class);
	}

	@Override
	@NotNull
	public Map<String, RtConfigurationEntity> receiveConfigurations(
			@NotNull Map<String, Long> revisions, boolean fetchAll) {
		
		// The provider takes revisions as strings; concatenation turns 42L into "42" and a null
		// revision into "null".
		Map<String, String> requestMap = revisions
				.entrySet()
				.stream()
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue() + ""));

		// Indexed by project id so missing projects can be found later. Collectors.toMap throws
		// IllegalStateException if two returned configurations share a project id.
		Map<String, RtPolarionProjectConfiguration> receivedConfigurationsMap = 
				rtConfigurationProvider
					.getConfigurations(requestMap, fetchAll)
					.stream()
					.collect(Collectors.toMap(
							RtPolarionProjectConfiguration::getProjectId,
							Function.identity()
						)
					);

		// Empty configurations are dropped here but stay in receivedConfigurationsMap, so they are
		// neither returned nor marked removed. Each entity's updated date is the local clock at
		// conversion time.
		Map<String, RtConfigurationEntity> modifiedConfigurationsMap = 
				receivedConfigurationsMap
					.values()
					.stream()
					.filter(conf -> !conf.isEmpty())
					.map(configuration -> {
						RtConfigurationEntity rtConfigurationEntity = new RtConfigurationEntity(
								createProjectConfiguration(configuration)
							);
						rtConfigurationEntity.setUpdatedDate(System.currentTimeMillis());
						return rtConfigurationEntity;
					})
					.collect(Collectors.toMap(RtConfigurationEntity::getProjectId, Function.identity()));
		
		// Example: revisions {A=5, B=7, C=9}, and the provider returns a non-empty A and an empty
		// B. The result is {A=entity, C=null}, with B absent. Removal keys come only from projects
		// missing from the provider's answer.
		modifiedConfigurationsMap.putAll(getRemovedConfigurations(revisions, receivedConfigurationsMap));
		return modifiedConfigurationsMap;
	}

	/**
	 * Uses a HashMap with put because Collectors.toMap rejects null values, and null is the
	 * removal marker.
	 */
	@NotNull
	private Map<String, RtConfigurationEntity> getRemovedConfigurations(
			@NotNull Map<String, Long> projectsAndRevisions,
			@NotNull Map<String, RtPolarionProjectConfiguration> receivedConfigurations
	) {
		Map<String, RtConfigurationEntity> removedConfigurations = new HashMap<>();
		projectsAndRevisions.keySet().stream().forEach(projectId -> {
			if (!receivedConfigurations.containsKey(projectId)) {
				removedConfigurations.put(projectId, null);
			}
		});
		return removedConfigurations;
	}

	/**
	 * A null repository list is kept as a null array rather than turned into an empty one.
	 */
	@NotNull
	private RtProjectConfiguration createProjectConfiguration(@NotNull RtPolarionProjectConfiguration configuration) {
		List<String> repositoryConfigurations = configuration.getRepositoryConfigurations();
		String[] repositoryConfigurationsArray = repositoryConfigurations == null ? null : 
				repositoryConfigurations.toArray(new String[repositoryConfigurations.size()]);
		return new RtProjectConfiguration(
				configuration.getLastRevision(),
				configuration.getProjectId(),
				repositoryConfigurationsArray,
				createRtConfiguration(configuration.getConfiguration())
			);
	}

	/**
	 * Returns null when the project has no configuration body; otherwise converts the categories
	 * in list order.
	 */
	@Nullable
	private RtConfiguration createRtConfiguration(@Nullable RtPolarionConfiguration rtConfiguration) {
		if (rtConfiguration != null) {
			List<RtCategory> categories = rtConfiguration
					.getCategories()
					.stream()
					.map(category -> createCategory(category))
					.collect(Collectors.toList());

			return new RtConfiguration(categories.toArray(new RtCategory[categories.size()]));
		}
		return null;
	}

	/**
	 * Converts repositories, parsers and schedulers separately. They are then passed to RtCategory
	 * in its own argument order: parsers, id, name, repositories, schedulers.
	 */
	@NotNull
	private RtCategory createCategory(@NotNull RtPolarionConfiguration.Category category) {
		List<RtRepository> repositories = category
				.getRepositories()
				.stream()
				.map(repository -> createRepository(repository))
				.collect(Collectors.toList());

		List<RtFileParser> parsers = category
				.getFileParsers()
				.stream()
				.map(parser -> createParser(parser))
				.collect(Collectors.toList());

		List<RtScheduler> schedulers = category
				.getSchedulers()
				.stream()
				.map(scheduler -> createScheduler(scheduler))
				.collect(Collectors.toList());

		RtFileParser[] parsersArray = parsers.toArray(new RtFileParser[parsers.size()]);
		RtRepository[] repositoriesArray = repositories.toArray(new RtRepository[repositories.size()]);
		RtScheduler[] schedulersArray = schedulers.toArray(new RtScheduler[schedulers.size()]);

		return new RtCategory(parsersArray, category.getId(), category.getName(), 
				repositoriesArray, schedulersArray);
	}

	/**
	 * Same pattern as createCategory, one level down; the constructor order is branches, parsers,
	 * id, paths, repository, schedulers.
	 */
	@NotNull
	private RtRepository createRepository(@NotNull RtPolarionConfiguration.RepositoryConfiguration repository) {
		List<RtBranch> branches = repository
				.getBranches()
				.stream()
				.map(branch -> createBranch(branch))
				.collect(Collectors.toList());

		List<RtFileParser> parsers = repository
				.getFileParsers()
				.stream()
				.map(parser -> createParser(parser))
				.collect(Collectors.toList());

		List<RtPath> paths = repository
				.getPaths()
				.stream()
				.map(path -> createPath(path))
				.collect(Collectors.toList());

		List<RtScheduler> schedulers = repository
				.getSchedulers()
				.stream()
				.map(scheduler -> createScheduler(scheduler))
				.collect(Collectors.toList());

		RtBranch[] branchesArray = branches.toArray(new RtBranch[branches.size()]);
		RtFileParser[] parsersArray = parsers.toArray(new RtFileParser[parsers.size()]);
		RtPath[] pathsArray = paths.toArray(new RtPath[paths.size()]);
		RtScheduler[] schedulersArray = schedulers.toArray(new RtScheduler[schedulers.size()]);

		return new RtRepository(branchesArray, parsersArray, repository.getId(), pathsArray, 
				repository.getRepository(), schedulersArray);

	}

	@NotNull
	private RtBranch createBranch(@NotNull RtPolarionConfiguration.Branch branch) {
		return new RtBranch(branch.getId(), branch.getPath());
	}

	/**
	 * Turns the parser's property map into Property pairs in the map's iteration order; extensions
	 * are passed through unchanged.
	 */
	@NotNull
	private RtFileParser createParser(@NotNull RtPolarionConfiguration.FileParser parser) {

		List<Property> parserProperties = parser
				.getProperties()
				.entrySet()
				.stream()
				.map(entry -> new Property(entry.getKey(), entry.getValue()))
				.collect(Collectors.toList());
		
		return new RtFileParser(parser.getExtensions(), parser.getId(), parser.getName(), 
				parserProperties.toArray(new Property[parserProperties.size()]));
	}

	@NotNull
	private RtScheduler createScheduler(@NotNull RtPolarionConfiguration.Scheduler scheduler) {
		return new RtScheduler(scheduler.getCron());
	}

	@NotNull
	private RtPath createPath(@NotNull RtPolarionConfiguration.Path path) {
		return new RtPath(path.getDir());
	}
}
