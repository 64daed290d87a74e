/*
 * Tests the server's HTTP endpoints as the host calls them: token checks, fetching configurations
 * at start and on change notifications, refusal on a node that does not collect, and removal of a
 * project's configuration once its file is gone. Settings are switched for a single call through
 * system properties, and results are read back from the configuration table.
 */
package com.siemens.polarion.rt.server;

import static com.siemens.polarion.rt.server.RtTestServer.get;
import static com.siemens.polarion.rt.server.RtTestServer.post;
import static com.siemens.polarion.rt.server.RtTestServer.query;
import static com.siemens.polarion.rt.server.RtTestServer.token;
import static com.siemens.polarion.rt.server.RtTestServer.writeProject;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RtServerStartTest {

    /**
     * A configuration with no repositories or categories, enough to create a stored row.
     */
    private static final String EMPTY_PROJECT = "{\"repositoryConfigurations\": [], \"categories\": []}";
    private static final String REVISION = "select c_last_revision from polarion_rt.configuration where c_project_id = ?";

    @BeforeAll
    static void startServer() throws Exception {
        RtTestServer.start();
    }

    @Test
    void answersWithAValidTokenAndStoresTheFetchedConfigurations() throws Exception {
        assertEquals("200 RT server is running", get("/", token()));
        // A request without an Authorization header is answered with 401.
        assertTrue(get("/", null).startsWith("401"), "no token");
        // AT_START was written before the server started, so its row proves the fetch at startup.
        assertEquals(1, query(REVISION, "AT_START").size(), "fetched at start");

        writeProject("START_A", EMPTY_PROJECT);
        writeProject("START_B", EMPTY_PROJECT);
        assertEquals("200 RT Server was notified", get("/configuration-change-all", token()));
        // The LIKE filter keeps rows written by other tests out of the comparison.
        List<String> stored = query("select c_project_id from polarion_rt.configuration where c_project_id like 'START_%' order by 1");
        assertEquals(List.of("START_A", "START_B"), stored);

        String revision = query(REVISION, "START_A").get(0);
        writeProject("START_A", EMPTY_PROJECT);
        // Rewriting the file moves its modification time, which is the revision, so the notified
        // project's stored revision must differ from before.
        assertEquals("200 RT Server was notified of change in START_A", get("/configuration-change/START_A", token()));
        assertTrue(!revision.equals(query(REVISION, "START_A").get(0)), "the changed project's row is updated");
    }

    @Test
    void refusesExpiredForeignAndWronglySignedTokens() throws Exception {
        // A negative lifetime gives a token that has already expired, and a different base URL
        // gives another issuer.
        assertTrue(withSetting("rt.tokenLifeTime", "-1000", () -> get("/", token())).startsWith("401"), "expired");
        assertTrue(withSetting("base.url", "http://elsewhere", () -> get("/", token())).startsWith("401"), "other issuer");
        // The token is signed under another secret and the setting is restored before the request,
        // so the server checks it with its own secret.
        String foreign = withSetting("rt.sharedSecret", "another-secret", RtTestServer::token);
        assertTrue(get("/", foreign).startsWith("401"), "wrong signature");
        assertTrue(get("/", "Bearer not-a-token").startsWith("401"), "malformed");
    }

    @Test
    void readerNodeRefusesChangesAndCollections() throws Exception {
        // A reader node refuses with status 200 and this message, not with an error status.
        String refused = "200 Current RT-node is only for read purposes.";
        withSetting("rt.dataCollectingEnabled", "false", () -> {
            assertEquals(refused, get("/configuration-change-all", token()));
            assertEquals(refused, post("/start-collection/AT_START", token(), "[{\"categoryId\":\"c\",\"repositoryId\":\"r\"}]"));
            return null;
        });
    }

    @Test
    void dropsTheConfigurationOfAProjectThatTheHostNoLongerHas() throws Exception {
        writeProject("GONE", EMPTY_PROJECT);
        get("/configuration-change-all", token());
        assertEquals(1, query(REVISION, "GONE").size());

        // Once the file is gone, the next full notification removes the project's row.
        java.nio.file.Files.delete(RtTestServer.configurations.resolve("GONE.json"));
        get("/configuration-change-all", token());
        assertEquals(Collections.emptyList(), query(REVISION, "GONE"));
    }

    /**
     * Sets a system property for the duration of the call and then restores its earlier value, or
     * clears it when there was none, even if the call throws.
     */
    static <T> T withSetting(String key, String value, Callable<T> call) throws Exception {
        String before = System.getProperty(key);
        System.setProperty(key, value);
        try {
            return call.call();
        } finally {
            if (before == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, before);
            }
        }
    }
}
