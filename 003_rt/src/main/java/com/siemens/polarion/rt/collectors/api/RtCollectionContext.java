package com.siemens.polarion.rt.collectors.api;

import com.polarion.subterra.base.location.ILocation;
import com.siemens.polarion.rt.collectors.api.model.RtFile;
import com.siemens.polarion.rt.collectors.api.model.RtFileProperties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a collector gets for one collection of one repository of a project.
 */
public interface RtCollectionContext {

    @NotNull
    String getProjectId();

    @NotNull
    RtRepositoryCollectionConfiguration getConfiguration();

    boolean shouldBeCollected(@NotNull RtFileProperties fileInfo);

    void collect(@NotNull RtFile sourceFile);

    /**
     * The revision of the branch that the last collection processed, or null.
     */
    @Nullable
    String getRememberedState(@NotNull String branchId);

    void setRememberedState(@NotNull String branchId, @NotNull String revision);

    void locationRemoved(@NotNull String branchId, @NotNull ILocation location);

    @NotNull
    RtCollectionModelFactory create();
}
