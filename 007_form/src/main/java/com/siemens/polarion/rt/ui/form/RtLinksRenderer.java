/*
 * Builds the HTML table of a work item's linked resources. The constructor copies the links and
 * looks up the external repository registry when the platform is initialized. render adds a
 * warning when a revision or baseline is in effect, groups the links into linkBlocks, and then
 * writes one row per block in key order. Each row holds a heading and a nested table with one row
 * per link. linkBlocks is filled inside render, so a second call on the same instance adds every
 * link to its block again.
 */
package com.siemens.polarion.rt.ui.form;

import com.polarion.alm.server.api.model.rt.LinkedResourcesLinkUtils;
import com.polarion.alm.shared.api.SharedContext;
import com.polarion.alm.shared.api.model.ModelObject;
import com.polarion.alm.shared.api.model.rt.LinkedResource;
import com.polarion.alm.shared.api.model.rt.LinkedResourceFields;
import com.polarion.alm.shared.api.model.wi.WorkItem;
import com.polarion.alm.shared.api.model.wi.WorkItemReference;
import com.polarion.alm.shared.api.utils.SharedLocalization;
import com.polarion.alm.shared.api.utils.html.HtmlContentBuilder;
import com.polarion.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.polarion.alm.shared.api.utils.html.HtmlTagBuilder;
import com.polarion.alm.shared.api.utils.links.HtmlLink;
import com.polarion.alm.shared.rpe.MessageLevel;
import com.polarion.alm.shared.rpe.RpeMessageRenderer;
import com.polarion.alm.shared.util.StringUtils;
import com.polarion.platform.core.PlatformContext;
import com.polarion.platform.repository.external.IExternalRepositoryProviderRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renderer of RT links for form layout.
 */
public class RtLinksRenderer {

    @NotNull
    private static final String TABLE_STYLE = "polarion-rpw-table-content";
    @NotNull
    private static final String CONTENT_ROW_STYLE = "polarion-rpw-table-content-row";

    @NotNull
    private final List<LinkedResource> links = new ArrayList<>();
    /**
     * A TreeMap ordered by RtLinkBlockRenderingData.compareTo, so blocks appear by file name, then
     * element; links inside a block keep their input order.
     */
    @NotNull
    private final Map<RtLinkBlockRenderingData, List<LinkedResource>> linkBlocks = new TreeMap<>();
    @NotNull
    private final WorkItem workItem;
    /**
     * Stays null when PlatformContext is not initialized, and getRepositoryLink then passes that
     * null on.
     */
    private IExternalRepositoryProviderRegistry repositoryProvider;

    public RtLinksRenderer(@NotNull WorkItem workItem, @NotNull List<LinkedResource> links) {
        // Copies the links into this renderer's own list, so later adding to or removing from the
        // caller's list does not change what is rendered.
        this.links.addAll(links);
        this.workItem = workItem;
        if (PlatformContext.isInitialized()) {
            repositoryProvider = PlatformContext.getPlatform()
                    .lookupService(IExternalRepositoryProviderRegistry.class);
        }
    }

    /**
     * Renders grouped link data into given fragment builder. Returning result string
     * is taken from constructed fragment builder.
     *
     * @param builder
     *            fragment builder for HTML content construction
     * @return string with rendered HTML content
     */
    @NotNull
    public String render(@NotNull HtmlFragmentBuilder builder) {
        SharedContext context = builder.context();
        // Either a requested revision on the work item's reference or a baseline revision in the
        // context adds the warning, which is placed before the table.
        if (workItem.getReference().requestedRevision() != null || context.baselineRevision() != null) {
            HtmlTagBuilder warningContainer = builder.tag().div();
            warningContainer.attributes().className("polarion-rt-linkblock-warning");
            RpeMessageRenderer.renderMessage(MessageLevel.WARNING, warningContainer.append(),
                    localization().getString("rt.form.extension.inBaseline"));
        }
        HtmlTagBuilder table = builder.tag().table();
        table.attributes().className(TABLE_STYLE);
        links.forEach(link -> groupLinks(link));
        // Iterating the TreeMap's entries gives the sorted block order.
        linkBlocks.entrySet().forEach(entry -> renderBlock(table.append(), entry.getKey(), entry.getValue()));
        return builder.toString();
    }

    private void groupLinks(@NotNull LinkedResource link) {
        RtLinkBlockRenderingData linkBlock = new RtLinkBlockRenderingData(link);
        // The TreeMap matches keys through compareTo, which returns 0 only when all six fields are
        // equal; two links with the same file, element, role, category, repository and parser
        // therefore share one list.
        List<LinkedResource> links = linkBlocks.computeIfAbsent(linkBlock, l -> new ArrayList<>());
        links.add(link);
    }

    private void renderBlock(@NotNull HtmlContentBuilder builder, @NotNull RtLinkBlockRenderingData linkBlock,
            @NotNull List<LinkedResource> links) {
        // Each block is a single row with one cell that holds the heading divs and a nested links
        // table.
        HtmlTagBuilder tr = builder.tag().tr();
        tr.attributes().className(CONTENT_ROW_STYLE);
        HtmlTagBuilder td = tr.append().tag().td();
        HtmlTagBuilder headPart = createDiv(td, "polarion-rt-linkblock-headpart");
        HtmlTagBuilder elementBlock = headPart.append().tag().div();
        createDiv(elementBlock, "polarion-rt-linkblock-element", linkBlock.getElement());
        String role = linkBlock.getRole();
        // A non-empty role is wrapped in localized text with the role as its parameter; an empty
        // role leaves the role div without text, because createDiv skips blank text.
        if (!role.isEmpty()) {
            role = localization().getString("rt.form.extension.role", role);
        }
        createDiv(elementBlock, "polarion-rt-linkblock-role", role);
        HtmlTagBuilder repoParserBlock = headPart.append().tag().div();
        // The suffixes are always added, so category "Source" shows "Source -" and parser "p1"
        // shows " (p1)"; even empty fields produce visible "-" and "()" text.
        createDiv(repoParserBlock, "polarion-rt-linkblock-category", linkBlock.getCategory() + " -");
        createDiv(repoParserBlock, "polarion-rt-linkblock-repository", linkBlock.getRepositoryId());
        createDiv(repoParserBlock, "polarion-rt-linkblock-parser", " (" + linkBlock.getParserId() + ")");
        HtmlTagBuilder table = td.append().tag().table();
        table.attributes().className("polarion-rt-linkblock-linkstable");
        links.forEach(link -> renderLink(table, link));
    }

    /**
     * A link row holds a branch cell and a second cell with the file link, the position line, an
     * optional revision block and the message.
     */
    private void renderLink(@NotNull HtmlTagBuilder table, @NotNull LinkedResource link) {
        HtmlTagBuilder linkTr = table.append().tag().tr();
        LinkedResourceFields fields = link.fields();
        HtmlTagBuilder td = linkTr.append().tag().td();
        td.attributes().className("polarion-rt-linkblock-branch");
        td.append().text(LinkedResourcesLinkUtils.notNull(fields.branch()));
        td = linkTr.append().tag().td();
        HtmlTagBuilder linkTd = createDiv(td, "polarion-rte-link polarion-rt-linkblock-link");
        // The project of the owning work item is passed to the repository link lookup.
        String projectId = workItem.getReference().projectId();
        LinkedResourcesLinkUtils.renderRepositoryLink(linkTd,
                LinkedResourcesLinkUtils.getLinkToFile(fields),
                getRepositoryLink(fields, projectId));
        HtmlTagBuilder lineDiv = createDiv(linkTd, "polarion-rt-linkblock-line", "- ");
        fields.elementPosition().render().withMessage().htmlTo(lineDiv.append());
        linkTd.append().tag().br();
        // A revision block is shown only when the link points to an object from history whose
        // reference carries a non-blank requested revision; a null object or null revision skips
        // it.
        ModelObject objectInHistory = link.fields().objectFromRevision().get();
        String revision = objectInHistory != null ? objectInHistory.getReference().requestedRevision() : null;
        if (revision != null && !StringUtils.isEmptyTrimmed(revision)) {
            HtmlTagBuilder revisionBlock = createDiv(linkTd, "polarion-rt-linkblock-revision");
            renderRevisionLink(revisionBlock, revision);
        }
        HtmlTagBuilder messageBlock = createDiv(linkTd, "polarion-rt-linkblock-message");
        messageBlock.append().textWithFormatting(LinkedResourcesLinkUtils.notNull(fields.message()));
    }

    private HtmlLink getRepositoryLink(@NotNull LinkedResourceFields fields,
            @NotNull String projectId) {
        // When hasConnection returns false, renderRepositoryLink receives null instead of a
        // repository link.
        return hasConnection() ? LinkedResourcesLinkUtils.getRepositoryLink(fields, projectId, repositoryProvider)
                : null;
    }

    private void renderRevisionLink(@NotNull HtmlTagBuilder builder, @NotNull String revision) {
        // An empty class name leaves this label div without a class attribute.
        createDiv(builder, "", localization().getString("rt.form.extension.revision"));
        String projectId = workItem.getReference().projectId();
        String workItemId = workItem.getReference().id();
        // The revision link is built from the owning work item's project and id together with the
        // link's revision.
        LinkedResourcesLinkUtils.renderRevisionLink(builder,
                LinkedResourcesLinkUtils.getRevisionLink(context(), projectId, workItemId, revision), revision);
    }

    @NotNull
    private SharedLocalization localization() {
        return context().localization();
    }

    @NotNull
    private SharedContext context() {
        // Context and localization come from the work item's transaction, so render relies on that
        // transaction; RtFormExtension calls render from inside its read-only transaction.
        return workItem.transaction().context();
    }

    @NotNull
    private HtmlTagBuilder createDiv(@NotNull HtmlTagBuilder parent, @NotNull String className) {
        return createDiv(parent, className, null);
    }

    @NotNull
    private HtmlTagBuilder createDiv(@NotNull HtmlTagBuilder parent, @NotNull String className,
            @Nullable String text) {
        // A blank class name or blank text is skipped, so createDiv(parent, "") returns a bare
        // div.
        HtmlTagBuilder div = parent.append().tag().div();
        if (!StringUtils.isEmptyTrimmed(className)) {
            div.attributes().className(className);
        }
        if (!StringUtils.isEmptyTrimmed(text)) {
            div.append().text(text);
        }
        return div;
    }

    /**
     * Tells whether repository links are resolved; always <tt>true</tt> here,
     * subclasses may override it.
     */
    protected boolean hasConnection() {
        return true;
    }

}
