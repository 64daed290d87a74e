// Stand-in for the host's connection configuration of a repository that RT collects from.
package com.polarion.platform.repository.external;

public interface IResourceTraceabilityRepositoryConfiguration {

    /** The id of the connection entry, which a project's RT repositories name. */
    String getId();

    /** The kind of repository ("svn" or "git"), which picks the collector. */
    String getProviderId();
}
