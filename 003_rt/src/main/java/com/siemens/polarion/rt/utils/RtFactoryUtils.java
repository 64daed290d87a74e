/*
 * Builds a configuration provider for one project from the configuration object received over the
 * web service. It splits that object into a parsers part and a repositories part, and both parts
 * read the same category array.
 */
package com.siemens.polarion.rt.utils;

import com.siemens.polarion.rt.communication.ws.client.types.rt.RtCategory;
import com.siemens.polarion.rt.communication.ws.client.types.rt.RtProjectConfiguration;
import com.siemens.polarion.rt.dataprovider.config.impl.RtConfigurationProvider;
import com.siemens.polarion.rt.dataprovider.config.impl.parsers.RtParsersConfigurationProvider;
import com.siemens.polarion.rt.dataprovider.config.impl.parsers.RtParsersConfigurationProviderImpl;
import com.siemens.polarion.rt.dataprovider.config.impl.repositories.RtRepositoriesConfigurationProvider;
import com.siemens.polarion.rt.dataprovider.config.impl.repositories.RtRepositoriesConfigurationProviderImpl;

import org.jetbrains.annotations.NotNull;

/**
 * Converts Rt objects passed through web service to its provider counterparts.
 * Mainly converts highest level entities - {@link RtConfigurationProvider}
 */
public class RtFactoryUtils {

  /**
   *
   * @param projectConfiguration an object retrieved through Web service communication
   * @return provider-based instance
   */
  @NotNull
  public static RtConfigurationProvider createRtConfiguration(@NotNull RtProjectConfiguration projectConfiguration) {
    // The categories are read once and passed to both providers, so parser settings and repository
    // settings come from the same array. If getRtConfiguration returns null, this line throws a
    // NullPointerException.
    RtCategory[] categories = projectConfiguration.getRtConfiguration().getCategories();
    RtParsersConfigurationProvider parsersConfiguration = new RtParsersConfigurationProviderImpl(categories);
    RtRepositoriesConfigurationProvider repositoriesConfigurationProvider = new RtRepositoriesConfigurationProviderImpl(projectConfiguration.getRepositoryConfigurations(),
                                                                                                                        categories);
    // The project id is taken directly from the input and paired with the two providers built
    // above.
    return new RtConfigurationProvider(projectConfiguration.getProjectId(),
                                       repositoriesConfigurationProvider,
                                       parsersConfiguration);
  }
}
