/*
 * Tests how the server follows configuration changes that the host side reports: fetching all
 * configurations when the notification startup is created, updating one project when the
 * configuration registry reports its change, and what the host's client does when no server URL is
 * set. Results are checked by reading stored revisions from the database.
 */
package com.siemens.polarion.rt.server;

import static com.siemens.polarion.rt.server.RtServerStartTest.withSetting;
import static com.siemens.polarion.rt.server.RtTestServer.query;
import static com.siemens.polarion.rt.server.RtTestServer.writeProject;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.polarion.platform.core.PlatformContext;
import com.polarion.platform.internal.service.repository.rt.IRtConfigurationRegistry;
import com.polarion.platform.internal.service.repository.rt.RtConfigurationRegistry;
import com.siemens.polarion.rt.communication.RtRepositoryId;
import com.siemens.polarion.rt.communication.RtServerAccessor;
import com.siemens.polarion.rt.communication.connection.RtNotificationStartup;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RtNotificationTest {

    /**
     * The revision stored for a project's configuration, one row per project.
     */
    private static final String REVISION = "select c_last_revision from polarion_rt.configuration where c_project_id = ?";

    @BeforeAll
    static void startServer() throws Exception {
        RtTestServer.start();
    }

    @Test
    void theServerFollowsTheChangesThatTheHostReports() throws Exception {
        writeProject("NOTE", "{\"repositoryConfigurations\": [], \"categories\": []}");
        // Creating the startup object is what makes the server fetch the configurations, as the
        // stored row shows.
        new RtNotificationStartup();
        List<String> stored = query(REVISION, "NOTE");
        assertEquals(1, stored.size(), "fetched at the host's start");

        writeProject("NOTE", "{\"repositoryConfigurations\": [], \"categories\": [{\"id\": \"c\", \"name\": \"C\"}]}");
        ((RtConfigurationRegistry) PlatformContext.getPlatform().lookupService(IRtConfigurationRegistry.class)).configurationChanged("NOTE");
        // The stored revision is the JSON file's modification time in milliseconds.
        long revision = Files.getLastModifiedTime(RtTestServer.configurations.resolve("NOTE.json")).toMillis();
        assertEquals(List.of(String.valueOf(revision)), query(REVISION, "NOTE"));
    }

    @Test
    void anUnconfiguredServerListsNoLinksAndCannotCollect() throws Exception {
        // With an empty server URL, listing links gives an empty list while starting a collection
        // throws; the setting is restored afterwards.
        withSetting("rt.url", "", () -> {
            assertTrue(RtServerAccessor.get().getWorkItemLinks("NOTE", "WI-1").isEmpty());
            assertThrows(RuntimeException.class, () -> RtServerAccessor.get().startCollection("NOTE", List.of(new RtRepositoryId("c", "r"))));
            return null;
        });
    }
}
