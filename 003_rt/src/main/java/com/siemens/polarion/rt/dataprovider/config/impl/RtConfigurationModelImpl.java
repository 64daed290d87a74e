/*
 * Holds the latest configuration of each project in a map keyed by project id. It turns
 * configurations received from the backend into an RtConfigurationUpdateInfo that is handed to
 * registered listeners. For each received project, the stored provider is compared with the new
 * one through an RtConfigurationMergeVisitor and is then replaced. Listener registration and
 * notification share one lock. The data provider service must be injected before an update that
 * finds an old configuration, because each visitor passes it to the commands it builds.
 */
package com.siemens.polarion.rt.dataprovider.config.impl;

import com.polarion.core.util.ObjectUtils;
import com.polarion.core.util.locks.LockUtils;
import com.siemens.polarion.rt.collectors.api.RtRepositoryCollectionConfiguration;
import com.siemens.polarion.rt.dataprovider.config.RtConfigurationChangeListener;
import com.siemens.polarion.rt.dataprovider.config.RtConfigurationMergeVisitor;
import com.siemens.polarion.rt.dataprovider.config.RtConfigurationModel;
import com.siemens.polarion.rt.dataprovider.config.impl.parsers.RtParserConfiguration;
import com.siemens.polarion.rt.dataprovider.model.RtConfigurationEntity;
import com.siemens.polarion.rt.dataprovider.service.RtDataProviderService;
import com.siemens.polarion.rt.utils.RtFactoryUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RtConfigurationModelImpl implements RtConfigurationModel {

    @NotNull
    private Map<String, RtConfigurationProvider> configurations = new HashMap<>();
    /**
     * Guarded by listenersLock, both while it changes and while listeners are called.
     */
    @NotNull
    private Set<RtConfigurationChangeListener> configurationChangeListeners = new HashSet<>();
    @NotNull
    private ReentrantLock listenersLock = new ReentrantLock();

    private RtDataProviderService dataProvider;

    @Autowired
    public void setDataProviderService(@NotNull RtDataProviderService dataProvider) {
        this.dataProvider = dataProvider;
    }

    @Override
    public void addConfigurationChangeListener(@NotNull RtConfigurationChangeListener listener) {
        LockUtils.doWithLock(listenersLock, () -> {
            configurationChangeListeners.add(listener);
            return null;
        });
    }

    @Override
    public void removeConfigurationChangeListener(@NotNull RtConfigurationChangeListener listener) {
        LockUtils.doWithLock(listenersLock, () -> {
            configurationChangeListeners.remove(listener);
            return null;
        });
    }

    @Override
    public void updateConfiguration(@NotNull Map<String, RtConfigurationEntity> receivedConfigurations) {
        RtConfigurationUpdateInfo updateInfo = createUpdateInfo(receivedConfigurations);
        // Listeners are called while the lock is held, so adding or removing a listener waits
        // until every listener has been notified. The update info is built before the lock is
        // taken.
        LockUtils.doWithLock(listenersLock, () -> {
            configurationChangeListeners.forEach(listener -> listener.configurationChanged(updateInfo));
            return null;
        });
    }

    @NotNull
    public RtConfigurationUpdateInfo createUpdateInfo(@NotNull Map<String, RtConfigurationEntity> receivedConfigurations) {
        Map<String, RtConfigurationProvider> modifiedConfigurations = new HashMap<>();
        RtConfigurationUpdateInfo updateInfo = new RtConfigurationUpdateInfo(modifiedConfigurations);
        // An entry whose entity is present but not filled is skipped and leaves the stored
        // configuration unchanged. A null entity is kept and means the project's configuration was
        // removed.
        receivedConfigurations.entrySet().stream().filter(entry -> {
            RtConfigurationEntity conf = entry.getValue();
            if (conf != null && !conf.isFilled()) {
                return false;
            }
            return true;
        }).forEach(entry -> {
            RtConfigurationEntity conf = entry.getValue();
            RtConfigurationProvider rtConf = conf == null ? null : RtFactoryUtils.createRtConfiguration(conf.getConfiguration());
            // The old configuration is read before the put below, so the merge compares the
            // previous state with the received one. With no previous state the visitor is null and
            // no commands are produced.
            RtConfigurationMergeVisitor visitor = generateMergeCommands(configurations.get(entry.getKey()), rtConf);
            if (visitor != null) {
                updateInfo.addCommands(visitor.getCommands());
                updateInfo.setBranchesToRecollect(visitor.getBranchesToRecollect());
            }
            // A removed project is stored as a null value under its key, and
            // getConfigurationProvider then returns null for it.
            configurations.put(entry.getKey(), rtConf);
            modifiedConfigurations.put(entry.getKey(), rtConf);
        });
        return updateInfo;
    }

    public void initConfiguration(@NotNull List<RtConfigurationProvider> configurations) {
        // Keys come from each provider's projectId. Collectors.toMap throws IllegalStateException
        // if two providers share a project id, and putAll overwrites keys that are already stored.
        this.configurations.putAll(
                configurations.stream().collect(Collectors.toMap(RtConfigurationProvider::projectId, Function.identity())));
    }

    @Override
    public void initConfiguration(@NotNull Map<String, RtConfigurationEntity> configurations) {
        // Seeding happens only while nothing is stored. Because the map is empty, no merge finds
        // an old configuration, so the providers are stored and the resulting update info is
        // discarded.
        if (!this.configurations.isEmpty()) {
            return;
        }
        createUpdateInfo(configurations);
    }

    /**
     * Create a visitor and pass it to the {@link RtConfigurationProvider#accept(RtConfigurationMergeContext, RtConfigurationMergeVisitor, RtConfigurationProvider)}.
     * The method returns visitor object (result of merging two configurations).
     *
     * @param oldConfiguration previous configuration of the project
     * @param newConfiguration new configuration of the project, null if the project configuration was removed
     * @return Object containing merge configuration commands. Can be null if there was no old configuration
     *         present (meaning first feed).
     */
    @Nullable
    private RtConfigurationMergeVisitor generateMergeCommands(@Nullable RtConfigurationProvider oldConfiguration,
            @Nullable RtConfigurationProvider newConfiguration) {
        if (oldConfiguration == null) {
            return null;
        }
        RtConfigurationMergeContext context = new RtConfigurationMergeContext(oldConfiguration.projectId());
        RtConfigurationMergeVisitor visitor = new RtConfigurationMergeVisitor(dataProvider);
        // A null new configuration is handled by the project-level merge. The tree is walked only
        // otherwise, so the new configuration is non-null at that call.
        if (!visitor.merge(context, newConfiguration)) {
            oldConfiguration.accept(context, visitor, ObjectUtils.notNull(newConfiguration));
        }
        return visitor;
    }

    @Override
    @Nullable
    public RtRepositoryCollectionConfiguration getCurrentRepositoryConfigurationFor(@NotNull String projectId,
            @NotNull String repositoryId) {
        RtConfigurationProvider provider = configurations.get(projectId);
        // Returns null when no provider is stored for the project, including after its
        // configuration was removed.
        return provider != null ? provider.repositoriesProvider().repository(repositoryId) : null;
    }

    @Override
    @Nullable
    public RtParserConfiguration getCurrentParserConfigurationFor(@NotNull String projectId, @NotNull String repositoryId,
            @NotNull String parserId) {
        RtConfigurationProvider provider = configurations.get(projectId);
        return provider != null ? provider.parsersProvider().parserFor(repositoryId, parserId) : null;
    }

    @Override
    @Nullable
    public RtConfigurationProvider getConfigurationProvider(@NotNull String projectId) {
        return configurations.get(projectId);
    }

}
