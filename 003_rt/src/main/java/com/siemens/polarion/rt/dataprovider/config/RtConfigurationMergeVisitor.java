/*
 * Compares a project's previous configuration with a newly received one and turns each difference
 * into a merge command or a recollection request. Configuration objects call the merge overloads
 * from their accept methods and pass a shared RtConfigurationMergeContext, whose repository,
 * branch and parser ids say which element is being compared. Removed projects, repositories,
 * branches, parsers, locations and file extensions become commands in one list. Added locations,
 * parsers and extensions mark branches in an RtBranchesToRecollect. The caller creates one visitor
 * per project, runs the merge, then reads getCommands and getBranchesToRecollect.
 */
package com.siemens.polarion.rt.dataprovider.config;

import com.polarion.core.util.ObjectUtils;
import com.polarion.subterra.base.location.ILocation;
import com.siemens.polarion.rt.collectors.api.RtBranchConfiguration;
import com.siemens.polarion.rt.collectors.api.RtRepositoryCollectionConfiguration;
import com.siemens.polarion.rt.dataprovider.config.impl.RtBranchesToRecollect;
import com.siemens.polarion.rt.dataprovider.config.impl.RtConfigurationMergeContext;
import com.siemens.polarion.rt.dataprovider.config.impl.RtConfigurationProvider;
import com.siemens.polarion.rt.dataprovider.config.impl.commands.RtBranchMergeCommand;
import com.siemens.polarion.rt.dataprovider.config.impl.commands.RtFileExtensionMergeCommand;
import com.siemens.polarion.rt.dataprovider.config.impl.commands.RtParserMergeCommand;
import com.siemens.polarion.rt.dataprovider.config.impl.commands.RtPathMergeCommand;
import com.siemens.polarion.rt.dataprovider.config.impl.commands.RtProjectMergeCommand;
import com.siemens.polarion.rt.dataprovider.config.impl.commands.RtRepositoryMergeCommand;
import com.siemens.polarion.rt.dataprovider.config.impl.parsers.RtParserConfiguration;
import com.siemens.polarion.rt.dataprovider.config.impl.parsers.RtParserFileExtensionsProvider;
import com.siemens.polarion.rt.dataprovider.config.impl.repositories.RtBranchConfigurationImpl;
import com.siemens.polarion.rt.dataprovider.config.impl.repositories.RtRepositoriesConfigurationProvider;
import com.siemens.polarion.rt.dataprovider.service.RtDataProviderService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contains the logic of merging a new configuration with the old one and generation of merge commands.
 */
public class RtConfigurationMergeVisitor {

    /**
     * Grows across every merge call on this visitor, in the order the differences are found.
     */
    @NotNull
    private final List<RtConfigurationProjectScopeMergeCommand> commands = new ArrayList<>();
    @NotNull
    private RtDataProviderService dataProvider;

    /**
     * Starts empty for each visitor, so one project's recollection requests are not mixed with
     * another's.
     */
    @NotNull
    private RtBranchesToRecollect branchesToRecollect;

    public RtConfigurationMergeVisitor(@NotNull RtDataProviderService dataProvider) {
        this.dataProvider = dataProvider;
        this.branchesToRecollect = new RtBranchesToRecollect();
    }

    /**
     * Returns true when the project's configuration is gone, after queuing a project-level
     * command. The caller then skips the detailed comparison, which needs a non-null new
     * configuration.
     */
    public boolean merge(@NotNull RtConfigurationMergeContext context, @Nullable RtConfigurationProvider newConfiguration) {
        if (newConfiguration == null) {
            commands.add(new RtProjectMergeCommand(context, dataProvider));
            return true;
        }
        return false;
    }

    public void merge(@NotNull RtConfigurationMergeContext context,
            @NotNull RtRepositoriesConfigurationProvider oldProvider, @NotNull RtRepositoriesConfigurationProvider newProvider) {
        // An old repository survives only if the new list has one with the same id and the same
        // connection configuration id, so a repository whose connection id changed is treated as
        // removed. The repository id is put into the context only while the command is built and
        // is reset to null afterwards.
        oldProvider.repositories().forEach(repo -> {
            Optional<RtRepositoryCollectionConfiguration> optionalRepo = newProvider.repositories().stream().filter(newRepo -> {
                if (newRepo.id().equals(repo.id())
                        && newRepo.connectionConfiguration().getId().equals(repo.connectionConfiguration().getId()))
                    return true;
                return false;
            }).findAny();
            if (!optionalRepo.isPresent()) {
                context.setRepositoryId(repo.id());
                commands.add(new RtRepositoryMergeCommand(context, dataProvider));
                context.setRepositoryId(null);
            }
        });
    }

    public void merge(@NotNull RtConfigurationMergeContext context, @NotNull RtRepositoryCollectionConfiguration oldRepo,
            @NotNull RtRepositoryCollectionConfiguration newRepo) {
        // Differing ids mean these are not the same repository, so nothing is compared.
        if (!oldRepo.id().equals(newRepo.id())) {
            return;
        }
        // Branches are matched by id alone, and each old branch with no match yields one branch
        // command.
        oldRepo.branches().forEach(branch -> {
            Optional<RtBranchConfiguration> optionalBranch = newRepo.branches().stream()
                    .filter(newBranch -> newBranch.id().equals(branch.id())).findAny();
            if (!optionalBranch.isPresent()) {
                context.setBranchId(branch.id());
                commands.add(new RtBranchMergeCommand(context, dataProvider));
                context.setBranchId(null);
            }
        });
    }

    public void merge(@NotNull RtConfigurationMergeContext context, @NotNull RtBranchConfigurationImpl oldBranch,
            @NotNull RtBranchConfigurationImpl newBranch) {
        if (!oldBranch.id().equals(newBranch.id())) {
            return;
        }
        // An old location counts as removed when the new set neither holds it nor holds a location
        // that hasParent finds above it.
        oldBranch.locations().forEach(path -> {
            if (!newBranch.locations().contains(path) && !hasParent(path, newBranch.locations())) {
                commands.add(new RtPathMergeCommand(context, dataProvider, path));
            }
        });
        // The branch needs recollecting if some new location is neither an old location nor below
        // one, or is below an old location without being below another new location. For example,
        // old {x} and new {x, y}, with y unrelated to x, selects y. The context must already hold
        // both the repository and the branch id, since notNull is applied to them.
        Optional<ILocation> newLocation = newBranch.locations().stream()
                .filter(loc -> ((!oldBranch.locations().contains(loc)) && !hasParent(loc, oldBranch.locations()))
                        || (hasParent(loc, oldBranch.locations()) && !hasParent(loc, newBranch.locations())))
                .findAny();
        if (newLocation.isPresent()) {
            branchesToRecollect.addBranch(ObjectUtils.notNull(context.getRepositoryId()),
                    ObjectUtils.notNull(context.getBranchId()));
        }
    }

    private boolean isPathsEqual(@NotNull ILocation first, @NotNull ILocation second) {
        return first.getLocationPath().equals(second.getLocationPath());
    }

    private boolean hasParent(@NotNull ILocation child, @NotNull Set<ILocation> paths) {
        Optional<ILocation> hasParent = paths.stream()
                .filter(path -> !isPathsEqual(path, child) && child.hasRootLocation(path)).findAny();
        return hasParent.isPresent();
    }

    public void merge(@NotNull RtConfigurationMergeContext context, @NotNull List<RtParserConfiguration> oldRepoParsers,
            @NotNull List<RtParserConfiguration> newRepoParsers) {
        // Parser ids are collected while scanning the old list so that added parsers can be found
        // afterwards.
        List<String> oldIds = new ArrayList<>();
        oldRepoParsers.forEach(parser -> {
            oldIds.add(parser.id());
            Optional<RtParserConfiguration> optionalParser = newRepoParsers.stream()
                    .filter(newParser -> parser.id().equals(newParser.id())).findAny();
            if (!optionalParser.isPresent()) {
                context.setParserId(parser.id());
                commands.add(new RtParserMergeCommand(context, dataProvider));
                context.setParserId(null);
            }
        });
        // Any parser id missing from the old list marks every branch of the context's repository
        // for recollection, not a single branch, so the context must name a repository here.
        Optional<RtParserConfiguration> newParser = newRepoParsers.stream().filter(parser -> !oldIds.contains(parser.id()))
                .findAny();
        if (newParser.isPresent()) {
            branchesToRecollect.addAllBranchesForRepo(ObjectUtils.notNull(context.getRepositoryId()));
        }
    }

    public void merge(@NotNull RtConfigurationMergeContext context,
            @NotNull RtParserFileExtensionsProvider oldExtensions, @NotNull RtParserFileExtensionsProvider newExtensions) {
        // Extensions are compared by plain set membership: each removed extension gives a command,
        // and any added one requests recollection of all branches of the context's repository.
        oldExtensions.extensions().forEach(oldExtension -> {
            if (!newExtensions.extensions().contains(oldExtension)) {
                commands.add(new RtFileExtensionMergeCommand(context, dataProvider, oldExtension));
            }
        });
        Optional<String> extension = newExtensions.extensions().stream()
                .filter(ext -> !oldExtensions.extensions().contains(ext)).findAny();
        if (extension.isPresent()) {
            branchesToRecollect.addAllBranchesForRepo(ObjectUtils.notNull(context.getRepositoryId()));
        }
    }

    @NotNull
    public List<RtConfigurationProjectScopeMergeCommand> getCommands() {
        // The returned list is a read-only view, so it still shows commands added by later merge
        // calls.
        return Collections.unmodifiableList(commands);
    }

    @NotNull
    public RtBranchesToRecollect getBranchesToRecollect() {
        // Returns the live object, not a copy.
        return branchesToRecollect;
    }

}
