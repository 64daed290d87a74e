package com.siemens.polarion.rt.dataprovider.config.impl;

import com.polarion.core.util.ObjectUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps track of branches that should be recollected (if the configuration is changed) per repository.
 * All branches that are under given repository ID are stored in {@link Set}. Map key is a Repository ID.
 * An empty set means that all branches of the repository should be recollected.
 */
public class RtBranchesToRecollect {

    @NotNull
    private Map<String, Set<String>> branchesToRecollect = new HashMap<>();

    public void addBranch(@NotNull String repositoryId, @NotNull String branchId) {
        Set<String> branches = branchesToRecollect.get(repositoryId);
        // An empty set is the marker for all branches. Adding one branch must not narrow it back,
        // and the empty set comes from Collections.emptySet, which cannot be added to.
        if (branches != null && branches.isEmpty()) {
            return;
        }
        if (branches == null) {
            branches = new HashSet<>();
            branchesToRecollect.put(repositoryId, branches);
        }
        branches.add(branchId);
    }

    /**
     * All branches of given repository should be recollected.
     */
    public void addAllBranchesForRepo(@NotNull String repositoryId) {
        // Replaces any branch set collected so far for this repository.
        branchesToRecollect.put(repositoryId, Collections.emptySet());
    }

    public boolean shouldBeRecollected(@NotNull String repositoryId, @NotNull String branchId) {
        Set<String> branches = ObjectUtils.notNull(branchesToRecollect).get(repositoryId);
        // No entry means nothing in this repository changed.
        if (branches == null) {
            return false;
        }
        if (branches.isEmpty()) {
            return true;
        }
        return branches.contains(branchId);
    }

}
