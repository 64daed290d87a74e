package com.siemens.polarion.rt.dataprovider.config.impl;

import com.siemens.polarion.rt.dataprovider.config.RtConfigurationProjectScopeMergeCommand;
import com.siemens.polarion.rt.dataprovider.config.RtConfigurationRepositoryScopeMergeCommand;
import com.siemens.polarion.rt.dataprovider.config.RtProjectRepositoryId;
import com.siemens.polarion.rt.dataprovider.config.impl.commands.RtProjectMergeCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class encapsulates information about configuration update for particular configuration.
 */
public class RtConfigurationUpdateInfo {

    /**
     * Stored by reference from the constructor and never copied, so changes to the caller's map
     * show through getConfigurations().
     */
    @NotNull
    private final Map<String, RtConfigurationProvider> configurations;
    @NotNull
    private final Map<String, RtProjectMergeCommand> projectMergeCommands = new HashMap<>();
    @NotNull
    private final Map<RtProjectRepositoryId, List<RtConfigurationProjectScopeMergeCommand>> repositoryMergeCommands = new HashMap<>();
    @Nullable
    private RtBranchesToRecollect branchesToRecollect;

    public RtConfigurationUpdateInfo() {
        this.configurations = new HashMap<>();
    }

    /**
     * Keeps the given map itself; later changes made by the caller to it are visible through this
     * object.
     */
    public RtConfigurationUpdateInfo(Map<String, RtConfigurationProvider> configurations) {
        this.configurations = configurations;
    }

    /**
     * Process specified list of commands. It sorts it to the appropriate Maps.
     *
     * @param commands commands to process
     */
    public void addCommands(@NotNull List<RtConfigurationProjectScopeMergeCommand> commands) {
        // Project commands are keyed by project id, so a later one replaces an earlier one for the
        // same project. Repository-scope commands are grouped per project and repository in
        // arrival order. Any other command type is dropped.
        commands.forEach(command -> {
            if (command instanceof RtProjectMergeCommand) {
                projectMergeCommands.put(command.getProjectId(), (RtProjectMergeCommand) command);
            } else if (command instanceof RtConfigurationRepositoryScopeMergeCommand) {
                String repositoryId = ((RtConfigurationRepositoryScopeMergeCommand) command).getRepositoryId();
                RtProjectRepositoryId projectRepoId = new RtProjectRepositoryId(command.getProjectId(), repositoryId);
                // The list is created on the first command for a project and repository pair.
                List<RtConfigurationProjectScopeMergeCommand> repositoryCommands = repositoryMergeCommands.computeIfAbsent(projectRepoId, r -> new ArrayList<>());
                repositoryCommands.add(command);
            }
        });
    }

    @NotNull
    public Map<String, RtConfigurationProvider> getConfigurations() {
        // A read-only view; it still reflects later changes to the underlying map.
        return Collections.unmodifiableMap(configurations);
    }

    /**
     * @return merge commands for configuration project scope. Key is id of project.
     */
    @NotNull
    public Map<String, RtProjectMergeCommand> getProjectMergeCommands() {
        return Collections.unmodifiableMap(projectMergeCommands);
    }

    /**
     * @return merge commands for configuration repository scope. Key is id of project and repository.
     */
    @NotNull
    public Map<RtProjectRepositoryId, List<RtConfigurationProjectScopeMergeCommand>> getRepositoryMergeCommands() {
        // Only the map is read-only; the command lists inside it can still be modified.
        return Collections.unmodifiableMap(repositoryMergeCommands);
    }

    /**
     * @return branches that needs to be forced for collection
     */
    @Nullable
    public RtBranchesToRecollect getBranchesToRecollect() {
        return branchesToRecollect;
    }

    /**
     * Sets which branches should be forced for recollect
     *
     * @param branchesToRecollect branches to force
     */
    public void setBranchesToRecollect(@Nullable RtBranchesToRecollect branchesToRecollect) {
        this.branchesToRecollect = branchesToRecollect;
    }
}
