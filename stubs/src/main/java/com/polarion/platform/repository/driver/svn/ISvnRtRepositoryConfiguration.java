// Stand-in for the host's connection configuration of an SVN repository.
package com.polarion.platform.repository.driver.svn;

import com.polarion.platform.repository.external.IResourceTraceabilityRepositoryConfiguration;

public interface ISvnRtRepositoryConfiguration extends IResourceTraceabilityRepositoryConfiguration {

    String getRootURL();

    String getUserName();

    String getUserPassword();
}
