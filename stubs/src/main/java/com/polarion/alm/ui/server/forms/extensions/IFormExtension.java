// Stand-in for the host's form extension: the host calls render for an object shown in a form.
package com.polarion.alm.ui.server.forms.extensions;

import java.util.Map;

import com.polarion.platform.persistence.model.IPObject;

public interface IFormExtension {

    /** The HTML that the form shows for the object; attributes come from the form layout. */
    String render(IPObject object, Map<String, String> attributes);
}
