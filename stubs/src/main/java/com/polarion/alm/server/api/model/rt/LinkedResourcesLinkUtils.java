// Stand-in for the host's link utilities of linked resources. Links are built from the link's fields:
// the file link is the host's source view ("source?repository=..&branch=..&path=..", with "&line=.."
// when the link position may go into a URL), the repository link the web address that the external
// repository registry holds for the repository, and the revision link the work item in a revision
// ("workitem?project=..&id=..&revision=..").
package com.polarion.alm.server.api.model.rt;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.polarion.alm.shared.api.SharedContext;
import com.polarion.alm.shared.api.model.fields.StringField;
import com.polarion.alm.shared.api.model.rt.LinkedResourceFields;
import com.polarion.alm.shared.api.utils.html.HtmlContentBuilder;
import com.polarion.alm.shared.api.utils.html.HtmlTagBuilder;
import com.polarion.alm.shared.api.utils.links.HtmlLink;
import com.polarion.alm.shared.util.StringUtils;
import com.polarion.platform.repository.external.IExternalRepositoryProviderRegistry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LinkedResourcesLinkUtils {

    private LinkedResourcesLinkUtils() {
    }

    @NotNull
    public static String notNull(@NotNull StringField field) {
        return StringUtils.getNotNull(field.getIfCan());
    }

    /** A link to the file, showing its path in the repository. */
    @NotNull
    public static HtmlLink getLinkToFile(@NotNull LinkedResourceFields fields) {
        String folder = notNull(fields.location());
        while (folder.endsWith("/")) {
            folder = folder.substring(0, folder.length() - 1);
        }
        String path = folder.isEmpty() ? notNull(fields.fileName()) : folder + "/" + notNull(fields.fileName());
        String url = "source?repository=" + encode(notNull(fields.repositoryId())) + "&branch="
                + encode(notNull(fields.branch())) + "&path=" + encode(path);
        String line = notNull(fields.linkPosition());
        if (Boolean.TRUE.equals(fields.usePositionAsUrlParameter().get()) && !StringUtils.isEmptyTrimmed(line)) {
            url += "&line=" + encode(line.trim());
        }
        return new HtmlLink(url, path);
    }

    /** A link to the repository's web address; null when the registry has none for it. */
    @Nullable
    public static HtmlLink getRepositoryLink(@NotNull LinkedResourceFields fields, @NotNull String projectId,
            @Nullable IExternalRepositoryProviderRegistry registry) {
        String repositoryId = notNull(fields.repositoryId());
        if (registry == null || StringUtils.isEmptyTrimmed(repositoryId)) {
            return null;
        }
        String url = registry.getRepositoryUrl(projectId, repositoryId);
        return url == null ? null : new HtmlLink(url, repositoryId);
    }

    /** The file link, then the repository link when there is one. */
    public static void renderRepositoryLink(@NotNull HtmlTagBuilder parent, @NotNull HtmlLink fileLink,
            @Nullable HtmlLink repositoryLink) {
        anchor(parent.append(), fileLink, "rt-link-file");
        if (repositoryLink != null) {
            parent.append().text(" ");
            anchor(parent.append(), repositoryLink, "rt-link-repository").attributes().attribute("target", "_blank");
        }
    }

    @NotNull
    public static HtmlLink getRevisionLink(@NotNull SharedContext context, @NotNull String projectId,
            @NotNull String workItemId, @NotNull String revision) {
        return new HtmlLink("workitem?project=" + encode(projectId) + "&id=" + encode(workItemId) + "&revision="
                + encode(revision), revision);
    }

    public static void renderRevisionLink(@NotNull HtmlTagBuilder parent, @NotNull HtmlLink link,
            @NotNull String revision) {
        anchor(parent.append(), link, "rt-link-revision").attributes().title(revision);
    }

    @NotNull
    private static HtmlTagBuilder anchor(@NotNull HtmlContentBuilder parent, @NotNull HtmlLink link,
            @NotNull String className) {
        HtmlTagBuilder a = parent.tag().a();
        a.attributes().className(className).href(link.url());
        a.append().text(link.label());
        return a;
    }

    @NotNull
    private static String encode(@NotNull String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
