// Stand-in for the host's platform context. Each service is created once, from the implementation
// class that META-INF/host-services.properties names for its interface.
package com.polarion.platform.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public final class PlatformContext {

    private static final IPlatform PLATFORM = new IPlatform() {
        private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

        @Override
        public <T> T lookupService(Class<T> serviceClass) {
            return serviceClass.cast(services.computeIfAbsent(serviceClass, PlatformContext::createService));
        }
    };

    private PlatformContext() {
    }

    @NotNull
    public static IPlatform getPlatform() {
        return PLATFORM;
    }

    /**
     * This stub always answers true, unlike the host's platform context, which answers false until
     * the platform has been started.
     */
    public static boolean isInitialized() {
        return true;
    }

    @NotNull
    private static Object createService(@NotNull Class<?> serviceClass) {
        Properties implementations = new Properties();
        try (InputStream in = PlatformContext.class.getResourceAsStream("/META-INF/host-services.properties")) {
            implementations.load(in);
            String implementation = implementations.getProperty(serviceClass.getName());
            if (implementation == null) {
                throw new IllegalArgumentException("No host service " + serviceClass.getName());
            }
            return Class.forName(implementation).getDeclaredConstructor().newInstance();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create host service " + serviceClass.getName(), e);
        }
    }
}
