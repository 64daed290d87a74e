// Stand-in for the host's registry: keeps the listeners and tells them when the host reports that
// a project's RT configuration changed.
package com.polarion.platform.internal.service.repository.rt;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

public class RtConfigurationRegistry implements IRtConfigurationRegistry {

    private final List<IRtConfigurationListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void addConfigurationChangeListener(@NotNull IRtConfigurationListener listener) {
        listeners.add(listener);
    }

    /** What the host does after it saved a project's RT configuration. */
    public void configurationChanged(@NotNull String projectId) {
        listeners.forEach(listener -> listener.projectConfigurationChanged(projectId));
    }
}
