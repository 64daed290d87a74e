/*
 * Turns project configuration into collection tasks and parses every file those tasks deliver. A
 * listener registered at startup passes configuration changes to applyConfigurations, which either
 * reschedules a project's repositories through RtRescheduleTasksCommand or cancels the project's
 * task, with an optional merge cleanup. For each repository that has a collector, the engine
 * builds an RtCollectionContextImpl wired to an RtParseCollectedFileCallback. The collector pushes
 * files through that context, and the callback runs every matching parser and saves the results
 * through the data provider service. Two atomic counters are shared by all contexts and tasks.
 * collectOnce runs the same kind of task synchronously instead of handing it to the scheduler.
 */
package com.siemens.polarion.rt.collectors;

import com.polarion.core.config.Configuration;
import com.siemens.polarion.rt.benchmarks.RtBenchmark;
import com.siemens.polarion.rt.benchmarks.RtBenchmarkTime;
import com.siemens.polarion.rt.collectors.api.RtCollectionContext;
import com.siemens.polarion.rt.collectors.api.RtCollector;
import com.siemens.polarion.rt.collectors.api.RtRepositoryCollectionConfiguration;
import com.siemens.polarion.rt.collectors.api.model.RtFile;
import com.siemens.polarion.rt.collectors.api.model.RtFileProperties;
import com.siemens.polarion.rt.collectors.scheduler.RtCollectScheduler;
import com.siemens.polarion.rt.config.RtClosingApplicationListener;
import com.siemens.polarion.rt.dataprovider.config.RtConfigurationModel;
import com.siemens.polarion.rt.dataprovider.config.impl.RtBranchesToRecollect;
import com.siemens.polarion.rt.dataprovider.config.impl.RtConfigurationProvider;
import com.siemens.polarion.rt.dataprovider.config.impl.RtConfigurationUpdateInfo;
import com.siemens.polarion.rt.dataprovider.config.impl.RtSchedulerConfiguration;
import com.siemens.polarion.rt.dataprovider.config.impl.commands.RtProjectMergeCommand;
import com.siemens.polarion.rt.dataprovider.config.impl.parsers.RtParserConfiguration;
import com.siemens.polarion.rt.dataprovider.config.impl.parsers.RtParsersConfigurationProvider;
import com.siemens.polarion.rt.dataprovider.config.impl.repositories.RtRepositoriesConfigurationProvider;
import com.siemens.polarion.rt.dataprovider.config.impl.repositories.RtRepositoryCollectionConfigurationImpl;
import com.siemens.polarion.rt.dataprovider.service.RtDataProviderService;
import com.siemens.polarion.rt.parsers.RtParseResult;
import com.siemens.polarion.rt.parsers.RtParserProvider;
import com.siemens.polarion.rt.parsers.RtParsingContextImpl;
import com.siemens.polarion.rt.parsers.api.RtParser;
import com.siemens.polarion.rt.parsers.api.model.RtElement;
import com.siemens.polarion.rt.parsers.model.RtParseResultImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring injects every collaborator through the setters below before init runs, and the methods
 * dereference them without null checks.
 */
@Component
public class RtCollectEngine {

    private static final Logger log = Logger.getLogger(RtCollectEngine.class);

    private RtCollectorProvider collectorProvider;
    private RtParserProvider parserProvider;
    private RtDataProviderService dataProviderService;
    private RtConfigurationModel configurationModel;
    private RtCollectScheduler collectScheduler;
    private RtClosingApplicationListener closingAppListener;
    /**
     * Handed to every RtCollectChangedFilesTask created here; the engine itself only reads it in
     * getCollectRunCount.
     */
    private AtomicLong collectRunCount = new AtomicLong(0);
    /**
     * Incremented once per parser applied to a file, whether parsing succeeded or threw, so a file
     * matching two usable parser configurations adds two.
     */
    private AtomicLong collectedFilesCount = new AtomicLong(0);

    @Autowired
    public void setCollectorProvider(@NotNull RtCollectorProvider collectorProvider) {
        this.collectorProvider = collectorProvider;
    }

    @Autowired
    public void setParserProvider(@NotNull RtParserProvider parserProvider) {
        this.parserProvider = parserProvider;
    }

    @Autowired
    public void setDataProviderService(@NotNull RtDataProviderService dataProviderService) {
        this.dataProviderService = dataProviderService;
    }

    @Autowired
    public void setConfigurationModel(@NotNull RtConfigurationModel configurationModel) {
        this.configurationModel = configurationModel;
    }

    @Autowired
    public void setCollectScheduler(@NotNull RtCollectScheduler collectScheduler) {
        this.collectScheduler = collectScheduler;
    }

    @Autowired
    public void setClosingApplicationListener(@NotNull RtClosingApplicationListener closingAppListener) {
        this.closingAppListener = closingAppListener;
    }

    public long getCollectedFilesCount() {
        return collectedFilesCount.get();
    }

    public long getCollectRunCount() {
        return collectRunCount.get();
    }

    /**
     * Initializes engine and registers configuration changes listener.
     */
    @PostConstruct
    public void init() {
        // When data collecting is disabled no listener is registered, so configuration changes
        // never reach applyConfigurations this way; direct calls to startCollection, collectOnce
        // or applyConfigurations still work.
        if (!Configuration.getInstance().rt().dataCollectingEnabled()) {
            return;
        }

        // Changes arriving through the listener pass false for both startImmediately and
        // waitForFinish.
        configurationModel.addConfigurationChangeListener(updateInfo -> applyConfigurations(updateInfo, false, false));
    }

    /**
     * Applies configuration changes and schedules collection tasks if configuration changed.
     */
    public void applyConfigurations(@NotNull RtConfigurationUpdateInfo updateInfo, boolean startTasksImmediately, boolean waitForFinish) {
        // Repository merge commands go to the scheduler before any project in this update is
        // rescheduled or cancelled.
        collectScheduler.addMergeCommands(updateInfo.getRepositoryMergeCommands());

        updateInfo.getConfigurations().entrySet().forEach(entry -> {
            String projectId = entry.getKey();
            RtConfigurationProvider changedConfiguration = entry.getValue();
            // A non-null provider reschedules the project's repositories; collectIncrementally
            // stays false, so stored revisions are deleted only for branches that
            // branchesToRecollect selects. A null provider cancels the project's task.
            if (changedConfiguration != null) {
                new RtRescheduleTasksCommand()
                        .configuration(changedConfiguration)
                        .startImmediately(startTasksImmediately)
                        .waitForFinish(waitForFinish)
                        .branchesToRecollect(updateInfo.getBranchesToRecollect())
                        .execute();
            } else {
                RtProjectMergeCommand command = updateInfo.getProjectMergeCommands().get(projectId);
                // The cleanup runnable exists only when a project merge command is registered for
                // this project id; otherwise null is passed and the task is cancelled without
                // cleanup.
                Runnable cleanupTask = command == null ? null : () -> command.process();
                collectScheduler.cancelTaskForProject(projectId, cleanupTask);
            }
        });
    }

    /**
     * Starts data collection in all branches of the given repositories (or all within the project if not specified)
     */
    public void startCollection(@NotNull String projectId, @Nullable Set<String> repositoryIds) {
        // A project without a configuration provider makes this call a no-op.
        RtConfigurationProvider configurationProvider = configurationModel.getConfigurationProvider(projectId);
        if (configurationProvider != null) {
            // A null repositoryIds reschedules every configured repository;
            // collectIncrementally(true) skips deleting last processed revisions, and no
            // branchesToRecollect is given.
            new RtRescheduleTasksCommand()
                    .configuration(configurationProvider)
                    .rescheduleRepositoryIds(repositoryIds)
                    .collectIncrementally(true)
                    .startImmediately(true)
                    .waitForFinish(false)
                    .execute();
        }
    }

    /**
     * Collects data once in synchronized manner.
     */
    public boolean collectOnce(@NotNull String projectId, @NotNull RtRepositoryCollectionConfigurationImpl repo,
            @NotNull RtParsersConfigurationProvider parsersConfigurationProvider) {
        // A fresh callback and context per call, so the parser settings come from the argument
        // rather than from the configuration model.
        RtParseCollectedFileCallback parseCallback = new RtParseCollectedFileCallback(parsersConfigurationProvider);
        RtCollectionContext context = new RtCollectionContextImpl(projectId, repo, dataProviderService,
                parserProvider, parsersConfigurationProvider, parseCallback);

        // With no collector for the connection configuration nothing is collected and false is
        // returned; otherwise the task's run executes on the calling thread before true is
        // returned.
        RtCollector collector = collectorProvider.getCollector(repo.connectionConfiguration());
        if (collector != null) {
            new RtCollectChangedFilesTask(context, collector, collectRunCount)
                    .run();
        }

        return collector != null;
    }

    /**
     * Inner class, so it uses the engine's parser provider, data provider service, closing
     * listener and file counter.
     */
    public class RtParseCollectedFileCallback implements RtCollectedFileCallback {
        @NotNull
        private final RtParsersConfigurationProvider parsersConfigurationProvider;

        public RtParseCollectedFileCallback(@NotNull RtParsersConfigurationProvider parsersConfigurationProvider) {
            this.parsersConfigurationProvider = parsersConfigurationProvider;
        }

        /**
         * Applies available parsers onto file and saves the parsing result into Data Provider.
         */
        @Override
        public void fileCollected(@NotNull RtFile sourceFile) {
            // Once the application is stopped, files a still-running collector delivers are
            // dropped without parsing, saving or counting.
            if (closingAppListener.isApplicationStopped()) {
                return;
            }

            RtFileProperties fileInfo = sourceFile.getFileProperties();
            // Every parser configuration matching the file's properties is tried in turn;
            // configurations for which the provider returns no parser are skipped and not counted.
            List<RtParserConfiguration> configurations = parsersConfigurationProvider.configurationsFor(fileInfo);
            configurations.forEach(configuration -> {
                RtParser parser = parserProvider.getParser(configuration);
                if (parser != null) {
                    try {
                        RtParseResult parseResult = parse(parser, configuration, sourceFile);
                        logParseResult(parseResult);
                        dataProviderService.saveParseResult(parseResult);
                    } catch (Throwable e) {
                        log.error(new StringBuilder()
                                .append("Failed to parse source file ")
                                .append(fileInfo.getLocation().getLocationPath())
                                .toString(), e);
                    }

                    // Sits outside the try, so the counter grows for failed parses as well as
                    // successful ones.
                    collectedFilesCount.incrementAndGet();
                }
            });
        }

        /**
         * Builds a result keyed by the file properties and the configuration id, copying the
         * parser's elements into a new list. The benchmark covers only parser.parse; if parsing
         * throws, no benchmark entry is written and the exception reaches fileCollected.
         */
        private RtParseResult parse(@NotNull RtParser parser, @NotNull RtParserConfiguration configuration,
                @NotNull RtFile sourceFile) throws Exception {
            RtParsingContextImpl parseContext = new RtParsingContextImpl(configuration, sourceFile);
            RtFileProperties fileInfo = sourceFile.getFileProperties();
            RtParseResultImpl parseResult = new RtParseResultImpl(fileInfo, configuration.id());
            RtBenchmarkTime bmTime = RtBenchmark.createTime();
            parseResult.addElements(new ArrayList<>(parser.parse(parseContext)));
            RtBenchmark.log(RtBenchmark.Actions.PARSING, RtBenchmark.What.FILE_PARSED,
                    new StringBuilder().append("File:").append(fileInfo.getLocation().getLocationPath()).toString(),
                    bmTime);

            return parseResult;
        }

        /**
         * Writes one debug line for the file, then one message per parsed element.
         */
        private void logParseResult(@NotNull RtParseResult parseResult) {
            log.debug(new StringBuilder()
                    .append("Finished parsing file: ")
                    .append(parseResult.fileInfo().getLocation())
                    .toString());
            parseResult.elements().forEach(this::logElement);
        }

        /**
         * Produces, for example, "Element:<id>, type: <type>, line: <position>, links:" followed
         * by each link on its own line, in the order getLinks returns them.
         */
        private void logElement(@NotNull RtElement element) {
            StringBuilder message = new StringBuilder();
            message.append("\nElement:");
            message.append(element.getId());
            message.append(", type: ");
            message.append(element.getType());
            message.append(", line: ");
            message.append(element.getPosition().value());
            message.append(", links:\n");
            message.append(element.getLinks().stream()
                    .map(String::valueOf)
                    .collect(Collectors.joining("\n")));
            log.debug(message);
        }
    }

    /**
     * Fluent command in which only configuration is required. Unset fields mean: null repository
     * ids select all repositories, the booleans are false, and a null branchesToRecollect selects
     * no branch for recollection.
     */
    public class RtRescheduleTasksCommand {
        private RtConfigurationProvider configuration;
        private Set<String> rescheduleRepositoryIds;
        private boolean startImmediately;
        private boolean waitForFinish;
        private boolean collectIncrementally;
        @Nullable
        private RtBranchesToRecollect branchesToRecollect;

        @NotNull
        public RtRescheduleTasksCommand configuration(@NotNull RtConfigurationProvider configuration) {
            this.configuration = configuration;
            return this;
        }

        @NotNull
        public RtRescheduleTasksCommand rescheduleRepositoryIds(@Nullable Set<String> repositoryIds) {
            this.rescheduleRepositoryIds = repositoryIds;
            return this;
        }

        @NotNull
        public RtRescheduleTasksCommand collectIncrementally(boolean collectIncrementally) {
            this.collectIncrementally = collectIncrementally;
            return this;
        }

        @NotNull
        public RtRescheduleTasksCommand startImmediately(boolean startImmediately) {
            this.startImmediately = startImmediately;
            return this;
        }

        @NotNull
        public RtRescheduleTasksCommand waitForFinish(boolean waitForFinish) {
            this.waitForFinish = waitForFinish;
            return this;
        }

        @NotNull
        public RtRescheduleTasksCommand branchesToRecollect(@Nullable RtBranchesToRecollect branchesToRecollect) {
            this.branchesToRecollect = branchesToRecollect;
            return this;
        }

        public void execute() {
            // Guards the one mandatory setting before any scheduler or data provider call is made.
            if (configuration == null) {
                throw new IllegalStateException("configuration was not set");
            }

            RtRepositoriesConfigurationProvider repositoriesProvider = configuration.repositoriesProvider();
            RtParsersConfigurationProvider parsersConfigurationProvider = configuration.parsersProvider();
            String projectId = configuration.projectId();
            getRepositoriesToReschedule().forEach(repo -> {
                String repoId = repo.id();

                // A non-incremental run deletes the stored last processed revisions of the
                // selected branches. Those are the values
                // RtCollectionContextImpl.getRememberedState reads back, so the collector finds no
                // remembered state for those branches. With branchesToRecollect null, nothing is
                // deleted.
                if (!collectIncrementally) {
                    repo.branches().stream()
                            .filter(branch -> shouldBeRecollected(repoId, branch.id()))
                            .forEach(branch -> dataProviderService.deleteBranchLastProcessedRevisions(projectId, repoId, branch.id()));
                }

                // Scheduling settings are looked up per repository id from the same configuration.
                RtSchedulerConfiguration schedulerConf = repositoriesProvider.schedulerFor(repoId);

                // Each repository gets its own callback and context, bound to this project's
                // parser settings.
                RtParseCollectedFileCallback collectFileCallback = new RtParseCollectedFileCallback(parsersConfigurationProvider);
                RtCollectionContext context = new RtCollectionContextImpl(projectId, repo, dataProviderService, parserProvider,
                        parsersConfigurationProvider, collectFileCallback);

                // Repositories whose connection has no collector are skipped without a log entry.
                RtCollector collector = collectorProvider.getCollector(repo.connectionConfiguration());
                if (collector != null) {
                    RtCollectChangedFilesTask collectTask = new RtCollectChangedFilesTask(context, collector, collectRunCount);
                    collectScheduler.schedule(projectId, repoId, schedulerConf, startImmediately, waitForFinish, collectTask);
                }
            });

            // Runs after all scheduling, even when the filtered list was empty.
            cleanupScheduler();
        }

        @NotNull
        private List<RtRepositoryCollectionConfiguration> getRepositoriesToReschedule() {
            List<RtRepositoryCollectionConfiguration> allRepositories = configuration.repositoriesProvider().repositories();
            if (rescheduleRepositoryIds == null) {
                return allRepositories;
            }

            List<RtRepositoryCollectionConfiguration> repositories = new ArrayList<>();
            // Works on a copy, so removing matched ids leaves the caller's set unchanged.
            Set<String> unknownRepositories = new HashSet<>(rescheduleRepositoryIds);
            for (RtRepositoryCollectionConfiguration repository : allRepositories) {
                String repositoryId = repository.id();
                if (rescheduleRepositoryIds.contains(repositoryId)) {
                    unknownRepositories.remove(repositoryId);
                    repositories.add(repository);
                }
            }

            if (!unknownRepositories.isEmpty()) {
                log.warn(new StringBuilder().append("Skipping unknown repositories: ").append(unknownRepositories).toString());
            }

            return repositories;
        }

        private void cleanupScheduler() {
            // The scheduler receives the id of every configured repository, not only the subset
            // rescheduled in this run.
            String projectId = configuration.projectId();
            RtRepositoriesConfigurationProvider repositoriesProvider = configuration.repositoriesProvider();
            List<RtRepositoryCollectionConfiguration> repositoryConfigurations = repositoriesProvider.repositories();
            collectScheduler.cancelOldTasks(projectId, getConfiguredRepositoryIds(repositoryConfigurations));
        }

        public boolean shouldBeRecollected(@NotNull String repositoryId, @NotNull String branchId) {
            // With no branchesToRecollect supplied, no branch is selected.
            return branchesToRecollect != null ? branchesToRecollect.shouldBeRecollected(repositoryId, branchId) : false;
        }

        @NotNull
        private List<String> getConfiguredRepositoryIds(@NotNull List<RtRepositoryCollectionConfiguration> configurations) {
            // Ids come out in the same order as the configurations.
            return configurations.stream().map(configuration -> configuration.id()).collect(Collectors.toList());
        }
    }
}
