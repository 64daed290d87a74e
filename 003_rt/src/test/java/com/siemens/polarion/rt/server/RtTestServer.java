/*
 * Runs the server in an embedded Jetty and gives tests helpers around it: writing project
 * configuration files that the server reads, sending HTTP requests with an Authorization header,
 * and reading the database directly. start must run before the other helpers, since it creates the
 * configurations folder and sets the base URL; later calls return at once. Every setting is a
 * system property, so a test that changes one affects the whole JVM until it is restored.
 */
package com.siemens.polarion.rt.server;

import com.siemens.polarion.rt.communication.authentication.JwtTokenHelper;
import com.siemens.polarion.rt.config.RtWebAppInitializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The RT server started once per test run as the servlet container starts it, on a free loopback
 * port, with the host's settings as system properties and PostgreSQL's database "rt" (.ci/run).
 */
public final class RtTestServer {

    /**
     * Shared by the server's settings and by query, so both use the same database.
     */
    static final String DB_URL = "jdbc:postgresql://localhost:5432/rt";
    static Path configurations;
    static String baseUrl;
    private static Server server;

    private RtTestServer() {
    }

    /**
     * Synchronized with the null check so that several test classes share a single server started
     * once.
     */
    static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        configurations = Files.createTempDirectory("rt-configurations");
        System.setProperty("rt.configurationsFolder", configurations.toString());
        System.setProperty("rt.dbUrl", DB_URL);
        System.setProperty("rt.dbUserName", "rt");
        System.setProperty("rt.dbPassword", "rt");
        System.setProperty("rt.recreateOnStartup", "true");
        System.setProperty("rt.sharedSecret", "test-secret");
        System.setProperty("rt.polarionUrl", "http://localhost");
        System.setProperty("rt.configurationUpdateDelay", "3600000");

        // a project that the host already has when the server starts on its fresh schema
        writeProject("AT_START", "{\"repositoryConfigurations\": [], \"categories\": []}");
        // Port 0 lets the system choose a free port, read back once the server has started.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler() {
            @Override
            protected void startContext() throws Exception {
                // The initializer runs inside startContext so that its registrations are in place
                // before the context finishes starting.
                new RtWebAppInitializer().onStartup(getServletContext());
                super.startContext();
            }
        };
        // send prefixes every path with this context path.
        context.setContextPath("/polarion/rt");
        server.setHandler(context);
        server.start();
        baseUrl = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // These are set only after start, because the port is not known before; they point the
        // host-side clients at this server.
        System.setProperty("rt.url", baseUrl);
        System.setProperty("rt.writerUrl", baseUrl);
    }

    static void writeProject(String projectId, String json) throws IOException {
        Path file = configurations.resolve(projectId + ".json");
        // -1 when the file is new, so the next step simply uses the current time.
        long before = Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : -1;
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
        // the revision is the modification time: make sure that it changes
        file.toFile().setLastModified(Math.max(System.currentTimeMillis(), before + 1000));
    }

    /**
     * A fresh token is created on each call.
     */
    static String token() {
        return new JwtTokenHelper().createTokenString();
    }

    /** Status and body of a GET with the given Authorization header (none when null). */
    static String get(String path, String authorization) throws IOException {
        return send(path, authorization, null);
    }

    /** Status and body of a POST of the JSON text with the given Authorization header. */
    static String post(String path, String authorization, String json) throws IOException {
        return send(path, authorization, json);
    }

    private static String send(String path, String authorization, String json) throws IOException {
        // Without a body the request is a GET; writing a body after setDoOutput makes
        // HttpURLConnection send a POST.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/polarion/rt" + path).openConnection();
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // Statuses of 400 and above are read from the error stream, which can be null, giving e.g.
        // "401 " with an empty body.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The first column of a query's rows. */
    static List<String> query(String sql, Object... parameters) {
        // Opens a new connection for each query with the same credentials as the server.
        try (Connection connection = DriverManager.getConnection(DB_URL, "rt", "rt");
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                // JDBC parameters are numbered from 1.
                statement.setObject(i + 1, parameters[i]);
            }
            List<String> rows = new ArrayList<>();
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    rows.add(result.getString(1));
                }
            }
            return rows;
        } catch (SQLException e) {
            // Wrapped unchecked so tests can call query without declaring SQLException.
            throw new IllegalStateException(e);
        }
    }
}
