// Stand-in for the host's listener of changes of a project's RT configuration.
package com.polarion.platform.internal.service.repository.rt;

import org.jetbrains.annotations.NotNull;

public interface IRtConfigurationListener {

    void projectConfigurationChanged(@NotNull String projectId);
}
