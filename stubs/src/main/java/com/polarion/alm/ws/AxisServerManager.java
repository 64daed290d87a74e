// Stand-in for the host's manager of its Axis engine: it serves the services of a server-config.wsdd
// with Axis 1.4's own standalone HTTP server (SimpleAxisServer) on a loopback port, which answers at
// http://localhost:<port>/axis/services/<service>. Each manager keeps its own engine (SimpleAxisServer
// alone would share one engine among all its instances). The engine writes no multi-refs, so
// answers are plain nested XML. Sessions are SimpleAxisServer's: the server hands out a session key
// as "Set-Cookie: <key>" and a client that sends it back as "Cookie: <key>" stays in that session
// (the keys are consecutive numbers, so this is for local use only). SimpleAxisServer keeps its
// thread pool in a static field: run one manager at a time in a JVM.
package com.polarion.alm.ws;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Objects;

import org.apache.axis.AxisEngine;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.http.SimpleAxisServer;
import org.jetbrains.annotations.NotNull;

public class AxisServerManager {

    @NotNull
    private final byte[] wsdd;
    @NotNull
    private final ClassLoader classLoader;
    private SimpleAxisServer server;

    /**
     * @param wsdd             the engine configuration (a server-config.wsdd)
     * @param executionContext a class whose loader loads the services named in the wsdd
     */
    public AxisServerManager(InputStream wsdd, @NotNull Class<?> executionContext) {
        // Read once: a FileProvider reads its stream once, and each start makes a new engine.
        try (InputStream in = Objects.requireNonNull(wsdd, "no server-config.wsdd given")) {
            this.wsdd = in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        classLoader = executionContext.getClassLoader();
    }

    /** Serves on the given loopback port (0 picks a free port, see {@link #getPort()}). */
    public synchronized void start(int port) throws Exception {
        if (server != null) {
            throw new IllegalStateException("already started on port " + getPort());
        }
        SimpleAxisServer newServer = new SimpleAxisServer() {
            private AxisServer engine;

            @Override
            public synchronized AxisServer getAxisServer() {
                if (engine == null) {
                    engine = new AxisServer(new FileProvider(new ByteArrayInputStream(wsdd)));
                    engine.setOption(AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
                }
                return engine;
            }
        };
        newServer.getAxisServer(); // reads the wsdd now, so a bad one fails the start
        newServer.setServerSocket(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        // The server's threads inherit this loader, so Axis finds the service classes through it.
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(classLoader);
        try {
            newServer.start(true);
        } finally {
            thread.setContextClassLoader(previous);
        }
        server = newServer;
    }

    /** The port served on, or -1 when not started. */
    public synchronized int getPort() {
        return server == null || server.getServerSocket() == null ? -1 : server.getServerSocket().getLocalPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
