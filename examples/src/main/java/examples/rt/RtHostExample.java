package examples.rt;

import com.polarion.core.config.Configuration;
import com.polarion.platform.core.PlatformContext;
import com.polarion.platform.internal.service.repository.rt.IRtConfigurationRegistry;
import com.polarion.platform.internal.service.repository.rt.IRtPolarionConfigurationProvider;
import com.polarion.platform.internal.service.repository.rt.RtConfigurationRegistry;
import com.polarion.platform.repository.external.internal.rt.RtPolarionConfiguration;
import com.polarion.platform.repository.external.internal.rt.RtPolarionProjectConfiguration;
import com.siemens.polarion.rt.communication.RtRepositoryId;
import com.siemens.polarion.rt.communication.RtServerAccessor;
import com.siemens.polarion.rt.communication.connection.RtNotificationStartup;
import com.siemens.polarion.rt.communication.connection.links.RtLinkData;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Does the host's part for 005 against a running RT server (settings file in -Dpolarion.config):
 * starts RtNotificationStartup, reports a change of the project's configuration, starts a
 * collection of the project's repositories and prints the work item's links.
 * Arguments: projectId workItemId [seconds to wait for the collection, default 5].
 */
public class RtHostExample {

    public static void main(String[] args) throws InterruptedException {
        String projectId = args[0];
        String workItemId = args[1];
        long waitSeconds = args.length > 2 ? Long.parseLong(args[2]) : 5;

        new RtNotificationStartup();
        // the host saves the project's RT configuration (the stand-in's revision is the file's time), then reports the change
        new File(Configuration.get("rt.configurationsFolder"), projectId + ".json").setLastModified(System.currentTimeMillis());
        ((RtConfigurationRegistry) PlatformContext.getPlatform().lookupService(IRtConfigurationRegistry.class))
                .configurationChanged(projectId);

        List<RtRepositoryId> repositories = new ArrayList<>();
        for (RtPolarionProjectConfiguration project : PlatformContext.getPlatform()
                .lookupService(IRtPolarionConfigurationProvider.class)
                .getConfigurations(Collections.singletonMap(projectId, ""), false)) {
            for (RtPolarionConfiguration.Category category : project.getConfiguration().getCategories()) {
                category.getRepositories().forEach(repository -> repositories.add(new RtRepositoryId(category.getId(), repository.getId())));
            }
        }
        RtServerAccessor.get().startCollection(projectId, repositories);
        System.out.println("Collection started: " + repositories);
        Thread.sleep(waitSeconds * 1000);

        for (RtLinkData link : RtServerAccessor.get().getWorkItemLinks(projectId, workItemId)) {
            System.out.println(link.role + " " + link.projectId + " <- " + link.category + "/" + link.repositoryId + ":" + link.branch + " "
                    + link.location + " " + link.element + " (" + link.linkPositionLabel + ") " + link.objectRevision + " " + link.message);
        }
    }
}
