// Stand-in for the host's connection configuration of a Git repository (a local clone).
package com.polarion.platform.repository.external.git;

import com.polarion.platform.repository.external.IResourceTraceabilityRepositoryConfiguration;

public interface IGitRtRepositoryConfiguration extends IResourceTraceabilityRepositoryConfiguration {

    /** The clone's .git folder. */
    String getLocalRepository();
}
