/*
 * Builds a registry of collector contributions at startup, keyed by repository provider id, and
 * later creates a fresh collector for a repository configuration. The post-construct init reads
 * each "collector" element of the extension point, wraps it as a contribution and passes the list
 * to init(List). That method validates each contribution and registers the first valid one per
 * provider id. Validation checks both attributes and creates a test instance, so an entry
 * registered by init is known to yield an RtCollector. getCollector looks up the provider id of
 * the configuration and creates a new instance on each call, returning null when there is no entry
 * or creation fails.
 */
package com.siemens.polarion.rt.collectors;

import static com.polarion.core.util.ObjectUtils.emptyString;

import com.polarion.platform.repository.external.IResourceTraceabilityRepositoryConfiguration;
import com.siemens.polarion.rt.collectors.api.RtCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class RtCollectorProviderImpl implements RtCollectorProvider {
   private static @NotNull Logger log = Logger.getLogger(RtCollectorProviderImpl.class);

   /**
    * Adapts one configuration element of the extension point; every getter reads the element on
    * each call instead of caching the value.
    */
   public static class ExtensionPointRtCollectorContribution implements RtCollectorContribution {

      private static final @NotNull String EXTENSION_POINT = "com.siemens.polarion.rt.collectors";
      private static final @NotNull String COLLECTOR = "collector";
      private static final @NotNull String COLLECTOR_REPOSITORY_PROVIDER = "repositoryProvider";
      private static final @NotNull String COLLECTOR_CLASS = "class";

      private @NotNull IConfigurationElement configurationElement;

      public ExtensionPointRtCollectorContribution(@NotNull IConfigurationElement configurationElement) {
         this.configurationElement = configurationElement;
      }

      @Override
      public @Nullable String getRepositoryProvider() {
         return configurationElement.getAttribute(COLLECTOR_REPOSITORY_PROVIDER);
      }

      @Override
      public @Nullable String getClassName() {
         return configurationElement.getAttribute(COLLECTOR_CLASS);
      }

      @Override
      public @Nullable Object createCollector() throws Exception {
         // Instantiates the class named by the "class" attribute through the extension registry,
         // so each call yields a new object; class loading or constructor errors surface as the
         // thrown exception.
         return configurationElement.createExecutableExtension(COLLECTOR_CLASS);
      }

      @Override
      public @Nullable String getContributor() {
         // String.valueOf turns a null namespace into the text "null" instead of returning null.
         return String.valueOf(configurationElement.getDeclaringExtension().getNamespace());
      }

   }

   /**
    * Decouples the registry logic from the extension registry: init(List) and registerCollector
    * accept any implementation.
    */
   public interface RtCollectorContribution {
      @Nullable
      String getRepositoryProvider();

      @Nullable
      String getClassName();

      @Nullable
      Object createCollector() throws Exception;

      @Nullable
      String getContributor();
   }

   /**
    * Keys are repository provider ids; the map is filled during init and read by getCollector
    * without synchronization.
    */
   private @NotNull Map<String, RtCollectorContribution> collectorsRegistry = new HashMap<>();

   @PostConstruct
   public void init() {
      List<RtCollectorContribution> contributions = getContributions();
      init(contributions);
   }

   /**
    * Only configuration elements named "collector" are collected; other element names under the
    * same extension are skipped.
    */
   private static @NotNull List<RtCollectorContribution> getContributions() {
      List<RtCollectorContribution> contributions = new ArrayList<>();
      IExtensionPoint extensionPoint = Platform.getExtensionRegistry().getExtensionPoint(ExtensionPointRtCollectorContribution
                                                                                               .EXTENSION_POINT);
      for (IExtension extension : extensionPoint.getExtensions()) {
         for (IConfigurationElement element : extension.getConfigurationElements()) {
            if (ExtensionPointRtCollectorContribution.COLLECTOR.equals(element.getName())) {
               contributions.add(new ExtensionPointRtCollectorContribution(element));
            }
         }
      }
      return contributions;
   }

   public void init(@NotNull List<RtCollectorContribution> contributions) {
      log.info("Initialization of RT collectors...");
      for (RtCollectorContribution contribution : contributions) {
         if (validateContribution(contribution)) {
            String repositoryProvider = contribution.getRepositoryProvider();
            String contributor = contribution.getContributor();
            // The first valid contribution wins: a later one for the same provider id is logged as
            // a conflict and not registered, so the order of the list decides which collector is
            // kept.
            RtCollectorContribution existingContribution = collectorsRegistry.get(repositoryProvider);
            if (existingContribution != null) {
               String existingContributorLabel = existingContribution.getContributor();
               log.error(String.format("Collector for repository provider '%s' was already contributed by '%s', ignoring extension " +
                                             "contributed by '%s'",
                                             repositoryProvider, existingContributorLabel, contributor));
               continue;
            }
            log.info(String.format("Found collector for %s (contributed by '%s')", repositoryProvider, contributor));
            registerCollector(contribution);
         }
      }
   }

   /**
    * Puts the contribution without validation and, unlike init, replaces any entry already held
    * for the same provider id.
    */
   public void registerCollector(@NotNull RtCollectorContribution contribution) {
      collectorsRegistry.put(contribution.getRepositoryProvider(), contribution);
   }

   /**
    * Returns false at the first failing check and logs why: an empty provider id, an empty class
    * name, a failure to create the instance, or an instance that is not an RtCollector. The
    * instance created here is discarded; getCollector creates its own.
    */
   private boolean validateContribution(@NotNull RtCollectorContribution contribution) {
      String repositoryProvider = contribution.getRepositoryProvider();
      if (emptyString(repositoryProvider)) {
         logInvalidExtension(contribution, "missing repository provider", null);
         return false;
      }
      String collectorClassName = contribution.getClassName();
      if (emptyString(collectorClassName)) {
         logInvalidExtension(contribution, "missing collector class", null);
         return false;
      }
      Object collector = null;
      try {
         collector = contribution.createCollector();
      }
      catch (Exception e) {
         logInvalidExtension(contribution, new StringBuilder().append("class '").append(collectorClassName)
               .append("' cannot be instantiated").toString(), e);
         return false;
      }
      // instanceof is also false for a null result, so a null collector is rejected here.
      if (!(collector instanceof RtCollector)) {
         logInvalidExtension(contribution, new StringBuilder().append("class '").append(collectorClassName)
               .append("' does not implement '").append(RtCollector.class.getName())
               .append("'").toString(), null);
         return false;
      }
      return true;
   }

   private void logInvalidExtension(@NotNull RtCollectorContribution contribution, @NotNull String problem, @Nullable Exception e) {
      log.error(String.format("Invalid parser contribution: %s (contributed by '%s')",
            problem, contribution.getContributor()), e);
   }

   @Override
   public @Nullable RtCollector getCollector(@NotNull IResourceTraceabilityRepositoryConfiguration repositoryConfig) {
      String providerId = repositoryConfig.getProviderId();
      RtCollectorContribution contribution = collectorsRegistry.get(providerId);
      if (contribution != null) {
         try{
            // The cast relies on the instanceof check done by init; a ClassCastException from an
            // entry added through registerCollector is caught below like any other creation error.
            return (RtCollector)contribution.createCollector();
         } catch (Exception e) {
            String collectorClass = contribution.getClassName();
            String contributor = contribution.getContributor();
            log.error(String.format("Collector for '%s' is not available: class %s cannot be instantiated (contributed by '%s')",
                  providerId, collectorClass, contributor));
         }
      }
      // Null means that either no collector is registered for the provider id or creating it
      // failed; the caller cannot tell the two apart.
      return null;
   }
}
