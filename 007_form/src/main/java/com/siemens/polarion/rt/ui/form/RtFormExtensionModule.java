/*
 * Guice module that contributes RtFormExtension as a form extension under RtFormExtension.ID, so
 * form layouts can refer to it by that key.
 */
package com.siemens.polarion.rt.ui.form;

import com.google.inject.AbstractModule;
import com.polarion.alm.ui.server.forms.extensions.FormExtensionContribution;
import com.polarion.platform.guice.internal.Contributions;

public class RtFormExtensionModule extends AbstractModule {

    @Override
    protected void configure() {
        Contributions<FormExtensionContribution> contributions = new Contributions<>(binder(),
                FormExtensionContribution.class);
        contributions.addBinding().toInstance(new FormExtensionContribution(RtFormExtension.class, RtFormExtension.ID));
    }

}
