package com.siemens.polarion.rt.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.jetbrains.annotations.NotNull;

/**
 * Outside OSGi nobody reads the plugin.xml files, so the RT server's start does it here: every
 * plugin.xml on the class path goes into one Eclipse extension registry, which then answers
 * {@code Platform.getExtensionRegistry()} and {@code RegistryFactory.getRegistry()}. The parsers and
 * collectors are found there.
 */
public final class RtExtensionRegistryLoader {
    private static final Logger log = Logger.getLogger(RtExtensionRegistryLoader.class);

    @NotNull
    private static final String PLUGIN_XML = "plugin.xml";
    @NotNull
    private static final String MANIFEST = "META-INF/MANIFEST.MF";
    @NotNull
    private static final String BUNDLE_SYMBOLIC_NAME = "Bundle-SymbolicName";

    private RtExtensionRegistryLoader() {
    }

    /**
     * Loads the plugin.xml files seen by this class's class loader, unless a registry is present
     * already (under OSGi, or after an earlier call).
     */
    @NotNull
    public static IExtensionRegistry loadIfAbsent() {
        return loadIfAbsent(RtExtensionRegistryLoader.class.getClassLoader());
    }

    /**
     * Loads the plugin.xml files seen by the class loader into a new registry and makes it the
     * default one, unless a registry is present already; returns the registry in use. A file that
     * cannot be read or parsed is logged and left out.
     */
    @NotNull
    public static synchronized IExtensionRegistry loadIfAbsent(@NotNull ClassLoader classLoader) {
        IExtensionRegistry present = RegistryFactory.getRegistry();
        if (present != null) {
            return present;
        }
        Object masterToken = new Object();
        IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), masterToken,
                new Object());
        pluginXmls(classLoader).forEach((path, url) -> {
            String namespace = namespaceOf(path);
            try (InputStream stream = url.openStream()) {
                if (registry.addContribution(stream, ContributorFactorySimple.createContributor(namespace), false, path,
                        null, masterToken)) {
                    log.info("Loaded " + path + " as '" + namespace + "'");
                } else {
                    log.error("Could not load " + path);
                }
            } catch (IOException e) {
                log.error("Could not read " + path, e);
            }
        });
        try {
            RegistryFactory.setDefaultRegistryProvider(() -> registry);
        } catch (CoreException e) {
            throw new IllegalStateException("Cannot make the loaded extension registry the default one", e);
        }
        return registry;
    }

    /**
     * The class path's plugin.xml files by URL text (a class path root listed twice counts once).
     */
    @NotNull
    private static Map<String, URL> pluginXmls(@NotNull ClassLoader classLoader) {
        Map<String, URL> result = new LinkedHashMap<>();
        try {
            Collections.list(classLoader.getResources(PLUGIN_XML)).forEach(url -> result.putIfAbsent(url.toString(), url));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot list the class path's " + PLUGIN_XML + " files", e);
        }
        return result;
    }

    /**
     * The Bundle-SymbolicName of the class path root holding the plugin.xml (as under OSGi), or the
     * root itself when it has no bundle manifest, e.g. "file:/app/WEB-INF/classes/".
     */
    @NotNull
    private static String namespaceOf(@NotNull String pluginXmlPath) {
        String root = pluginXmlPath.substring(0, pluginXmlPath.length() - PLUGIN_XML.length());
        try (InputStream stream = new URL(root + MANIFEST).openStream()) {
            String symbolicName = new Manifest(stream).getMainAttributes().getValue(BUNDLE_SYMBOLIC_NAME);
            if (symbolicName != null && !symbolicName.trim().isEmpty()) {
                // "org.example.bundle; singleton:=true" gives "org.example.bundle".
                return symbolicName.split(";")[0].trim();
            }
        } catch (IOException e) {
            // no manifest in this root
        }
        return root;
    }
}
