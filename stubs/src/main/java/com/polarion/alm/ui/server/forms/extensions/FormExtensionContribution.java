// Stand-in for the host's contribution of a form extension: the extension class under the id that
// form layouts name. The host instantiates the class.
package com.polarion.alm.ui.server.forms.extensions;

import org.jetbrains.annotations.NotNull;

public final class FormExtensionContribution {

    @NotNull
    private final Class<? extends IFormExtension> extensionClass;
    @NotNull
    private final String id;

    public FormExtensionContribution(@NotNull Class<? extends IFormExtension> extensionClass, @NotNull String id) {
        this.extensionClass = extensionClass;
        this.id = id;
    }

    @NotNull
    public Class<? extends IFormExtension> getExtensionClass() {
        return extensionClass;
    }

    @NotNull
    public String getId() {
        return id;
    }
}
