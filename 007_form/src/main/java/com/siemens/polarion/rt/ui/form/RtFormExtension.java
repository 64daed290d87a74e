/*
 * Renders a work item's linked resources as HTML for a form. render first returns a localized "no
 * linked resources" message for an object that is not yet persisted. Otherwise it runs
 * renderInternal inside a read-only transaction, and any exception is logged and replaced by a
 * localized "unavailable" message. renderInternal maps the old-API work item to the transaction's
 * WorkItem and checks read permission on the linked resources field. It then hands the links to
 * renderLinkedResources, which builds the HTML through RtLinksRenderer.
 */
package com.siemens.polarion.rt.ui.form;

import com.polarion.alm.shared.UiContextFactory;
import com.polarion.alm.shared.api.model.rt.LinkedResource;
import com.polarion.alm.shared.api.model.rt.LinkedResourcesField;
import com.polarion.alm.shared.api.model.wi.WorkItem;
import com.polarion.alm.shared.api.transaction.ReadOnlyTransaction;
import com.polarion.alm.shared.api.transaction.RunnableInReadOnlyTransaction;
import com.polarion.alm.shared.api.transaction.TransactionalExecutor;
import com.polarion.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.polarion.alm.tracker.model.IWorkItem;
import com.polarion.alm.ui.server.forms.extensions.IFormExtension;
import com.polarion.platform.persistence.model.IPObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Form extension rendering the linked resources of a work item
 */
public class RtFormExtension implements IFormExtension {

    /**
     * RtFormExtensionModule registers this extension under this key.
     */
    public static final String ID = "linkedResources";

    private static final Logger log = Logger.getLogger(RtFormExtension.class);

    @Override
    public String render(IPObject object, Map<String, String> attributes) {
        try {
            // An unsaved object has no stored links, so no transaction is opened for it.
            if (!object.isPersisted()) {
                return UiContextFactory.getInstance().localization().getString("rt.form.extension.noLinkedResources");
            }
            // Whatever run returns, including null, is returned as the rendered HTML.
            return TransactionalExecutor.executeSafelyInReadOnlyTransaction(new RunnableInReadOnlyTransaction<String>() {

                @Override
                public @Nullable String run(@NotNull ReadOnlyTransaction transaction) {
                    return renderInternal(getWorkItem(object), transaction);
                }
            });
        } catch (Exception e) {
            // Catching here means a failure while reading links leaves the rest of the form
            // working and shows the localized "unavailable" text in place of this section.
            log.error("There was an error while reading the links.", e);
            return UiContextFactory.getInstance().localization().getString("rt.form.extension.unavailableLinks");
        }
    }

    public String renderInternal(@NotNull IWorkItem workItem, @NotNull ReadOnlyTransaction transaction) {
        WorkItem newWorkItem = (WorkItem) transaction.workItems().getBy().oldApiObject(workItem);
        // Without read permission the result is an empty string rather than the "no linked
        // resources" message, so the section shows nothing at all.
        if (!newWorkItem.fields().linkedResources().can().read()) {
            return "";
        }
        // getLinkedResources resolves the same work item again from the old-API object to read the
        // field.
        List<LinkedResource> links = getLinkedResources(transaction, workItem);
        return renderLinkedResources(newWorkItem, links);
    }

    @NotNull
    private List<LinkedResource> getLinkedResources(@NotNull ReadOnlyTransaction transaction,
            @NotNull IWorkItem wi) {
        // An unsaved item gives an empty list, which renderLinkedResources turns into the "no
        // linked resources" message.
        if (wi.isPersisted()) {
            WorkItem proxyWi = (WorkItem) transaction.workItems().getBy().oldApiObject(wi);
            LinkedResourcesField linkedResources = proxyWi.fields().linkedResources();
            return linkedResources.toArrayList();
        }
        return Collections.EMPTY_LIST;
    }

    @NotNull
    public String renderLinkedResources(@NotNull WorkItem workItem, @NotNull List<LinkedResource> links) {
        // An empty list yields localized text instead of an empty table.
        if (links.isEmpty()) {
            return workItem.transaction().context()
                    .localization()
                    .getString("rt.form.extension.noLinkedResources");
        }
        HtmlFragmentBuilder builderWork = workItem.transaction()
                .context()
                .createHtmlFragmentBuilderFor()
                .gwt();
        // The renderer writes into a new child fragment of the GWT builder, and its string is the
        // result.
        HtmlFragmentBuilder builder = builderWork.createNewFragmentBuilder();
        return new RtLinksRenderer(workItem, links).render(builder);
    }

    @NotNull
    private IWorkItem getWorkItem(@NotNull IPObject object) {
        return ((IWorkItem) object);
    }

}
