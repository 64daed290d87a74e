// Stand-in for the host's provider of the projects' RT configurations.
package com.polarion.platform.internal.service.repository.rt;

import com.polarion.platform.repository.external.internal.rt.RtPolarionProjectConfiguration;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IRtPolarionConfigurationProvider {

    /**
     * The configurations of the projects named in the map (project id to the revision the caller
     * has; an unchanged project comes back empty, an unknown one is left out) and, with fetchAll,
     * of every other project too.
     */
    @NotNull
    List<RtPolarionProjectConfiguration> getConfigurations(@Nullable Map<String, String> projectsWithRevisions, boolean fetchAll);
}
