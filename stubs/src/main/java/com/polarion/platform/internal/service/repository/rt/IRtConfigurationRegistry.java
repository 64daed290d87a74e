// Stand-in for the host's registry of RT configuration listeners.
package com.polarion.platform.internal.service.repository.rt;

import org.jetbrains.annotations.NotNull;

public interface IRtConfigurationRegistry {

    void addConfigurationChangeListener(@NotNull IRtConfigurationListener listener);
}
