/*
 * Builds the form extension through its Guice module, gives it work items whose links come from
 * suppliers put in LinkedResourcesStore, and compares the rendered HTML text. Links are plain
 * value maps built by link. itemWithTwoFiles gives one item a config file link and four Main.java
 * links, so the tests can check grouping by file, element and role, row order, escaping and URLs.
 * Other tests cover the messages shown for no links, unreadable links and failing links, and the
 * warning shown while a revision is set in UiContextFactory, which is reset in finally.
 */
package com.siemens.polarion.rt.ui.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.polarion.alm.shared.UiContextFactory;
import com.polarion.alm.shared.api.SharedContext;
import com.polarion.alm.shared.api.model.rt.LinkedResourcesStore;
import com.polarion.alm.tracker.model.IWorkItem;
import com.polarion.alm.ui.server.forms.extensions.FormExtensionContribution;
import com.polarion.alm.ui.server.forms.extensions.IFormExtension;
import com.polarion.platform.core.PlatformContext;
import com.polarion.platform.persistence.model.IHasValues;
import com.polarion.platform.repository.external.IExternalRepositoryProviderRegistry;

import org.junit.jupiter.api.Test;

class RtFormExtensionTest {

    /**
     * The record's component names equal the getter names, so the accessors implement the three
     * IWorkItem methods directly.
     */
    record Item(String getProjectId, String getId, boolean isPersisted) implements IWorkItem {
    }

    record Link(Map<String, Object> values) implements IHasValues {
        /**
         * A name that is missing gives null. A role stored as null also reads back as null.
         */
        public Object getValue(String name) { return values.get(name); }
        public void setValue(String name, Object value) { values.put(name, value); }
    }

    /** A link of the RT server: element, file and so on, then more property name and value pairs. */
    static Link link(String element, String location, String fileName, String role, String category,
            String repositoryId, String parserId, String branch, String position, Object... more) {
        // Map.of rejects null values, so element and role, which may be null, are put afterwards
        // into the HashMap, which accepts them. The position string fills both elementPosition and
        // linkPosition.
        Map<String, Object> values = new HashMap<>(Map.of("location", location, "fileName", fileName,
                "category", category, "repositoryId", repositoryId, "parserId", parserId, "branch", branch,
                "elementPosition", position, "linkPosition", position));
        values.put("element", element);
        values.put("role", role);
        // more is read as name and value pairs. An odd count would throw at more[i + 1].
        for (int i = 0; i < more.length; i += 2) {
            values.put((String) more[i], more[i + 1]);
        }
        return new Link(values);
    }

    /** The extension as the host gets it: the contribution "linkedResources" of the injector's set. */
    static String render(IWorkItem item) {
        // A new injector is built for each render, so no extension instance is shared between
        // calls.
        Injector injector = Guice.createInjector(new RtFormExtensionModule());
        Set<FormExtensionContribution> contributions = injector
                .getInstance(Key.get(new TypeLiteral<Set<FormExtensionContribution>>() { }));
        // orElseThrow fails the test when no contribution has the id linkedResources.
        FormExtensionContribution contribution = contributions.stream()
                .filter(c -> c.getId().equals("linkedResources")).findFirst().orElseThrow();
        IFormExtension extension = injector.getInstance(contribution.getExtensionClass());
        return extension.render(item, Map.of());
    }

    /** Links in two files; in Main.java one element with three roles, the first role's links apart. */
    static Item itemWithTwoFiles(String id) {
        Item item = new Item("P1", id, true);
        // The config link has a blank element and no role. The four Main.java links differ in role
        // and branch, and the first one carries a label, a revision and a message with markup and
        // a line break so that escaping can be checked.
        LinkedResourcesStore.put(item, () -> List.of(
                link(" ", "conf/", "app.xml", null, "Config", "repo2", "xml", "main", "5"),
                link("app.Main", "src/app", "Main.java", "implements", "Code", "repo1", "java", "master", "12",
                        "elementPositionLabel", "line 12", "usePositionAsUrlParameter", true,
                        "message", "Fix <login>\nand logout", "objectRevision", "1234"),
                link("app.Main", "src/app", "Main.java", "tests", "Code", "repo1", "java", "master", "20"),
                link("app.Main", "src/app", "Main.java", "verifies", "Code", "repo1", "java", "master", "25"),
                link("app.Main", "src/app", "Main.java", "implements", "Code", "repo1", "java", "develop", "30")));
        return item;
    }

    static int count(String html, String part) {
        // Splitting with limit -1 keeps trailing empty pieces, so n matches always give n + 1
        // pieces. For example, a,b, split on the comma gives three pieces and a count of 2. quote
        // makes part a literal match.
        return html.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void rendersLinksGroupedByFileAndElement() {
        // A browse URL is registered only for repo1, so only repo1 gets a repository link and
        // repo2 renders without one.
        PlatformContext.getPlatform().lookupService(IExternalRepositoryProviderRegistry.class)
                .registerRepository("P1", "repo1", "https://git.example.com/repo1");
        String html = render(itemWithTwoFiles("WI-1"));

        assertTrue(html.startsWith("<table class=\"polarion-rpw-table-content\"><tr class=\"polarion-rpw-table-content-row\">"
                + "<td><div class=\"polarion-rt-linkblock-headpart\"><div><div class=\"polarion-rt-linkblock-element\">"
                + "app.Main</div><div class=\"polarion-rt-linkblock-role\">Role: implements</div></div>"
                + "<div><div class=\"polarion-rt-linkblock-category\">Code -</div><div class=\"polarion-rt-linkblock-repository\">"
                + "repo1</div><div class=\"polarion-rt-linkblock-parser\"> (java)</div></div></div>"), html);
        // Four rows are expected: Main.java under implements with both branches in one row, then
        // tests, then verifies, then app.xml.
        assertEquals(4, count(html, "<tr class=\"polarion-rpw-table-content-row\">"));
        assertEquals(1, count(html, "Role: implements"));
        // Within the implements row, master comes before develop, the roles follow link order, and
        // the config file comes last.
        assertTrue(html.indexOf(">master<") < html.indexOf(">develop<")
                && html.indexOf(">develop<") < html.indexOf("Role: tests")
                && html.indexOf("Role: verifies") < html.indexOf("polarion-rt-linkblock-element\">app.xml<"), html);
        assertTrue(html.contains("<td class=\"polarion-rt-linkblock-branch\">master</td><td>"
                + "<div class=\"polarion-rte-link polarion-rt-linkblock-link\"><a class=\"rt-link-file\" "
                + "href=\"source?repository=repo1&amp;branch=master&amp;path=src%2Fapp%2FMain.java&amp;line=12\">src/app/Main.java</a> "
                + "<a class=\"rt-link-repository\" href=\"https://git.example.com/repo1\" target=\"_blank\">repo1</a>"
                + "<div class=\"polarion-rt-linkblock-line\">- line 12</div><br/>"
                + "<div class=\"polarion-rt-linkblock-revision\"><div>Revision:</div><a class=\"rt-link-revision\" "
                + "href=\"workitem?project=P1&amp;id=WI-1&amp;revision=1234\" title=\"1234\">1234</a></div>"
                + "<div class=\"polarion-rt-linkblock-message\">Fix &lt;login&gt;<br/>and logout</div></div></td>"), html);
        // For the config link, the blank element falls back to the file name and the null role
        // gives an empty role div. It has no line parameter and no repository link, and the raw
        // position 5 shows as its label.
        assertTrue(html.endsWith("<div class=\"polarion-rt-linkblock-role\"></div></div><div><div class=\"polarion-rt-linkblock-category\">"
                + "Config -</div><div class=\"polarion-rt-linkblock-repository\">repo2</div><div class=\"polarion-rt-linkblock-parser\">"
                + " (xml)</div></div></div><table class=\"polarion-rt-linkblock-linkstable\"><tr><td class=\"polarion-rt-linkblock-branch\">"
                + "main</td><td><div class=\"polarion-rte-link polarion-rt-linkblock-link\"><a class=\"rt-link-file\" "
                + "href=\"source?repository=repo2&amp;branch=main&amp;path=conf%2Fapp.xml\">conf/app.xml</a>"
                + "<div class=\"polarion-rt-linkblock-line\">- 5</div><br/><div class=\"polarion-rt-linkblock-message\"></div>"
                + "</div></td></tr></table></td></tr></table>"), html);
        // No warning appears while no revision is set in the shared context.
        assertFalse(html.contains("linkblock-warning"), html);

        Item noFileName = new Item("P1", "WI-7", true);
        // These two links differ only in role and position, so they give one file and element
        // group with two role rows.
        List<Link> blank = List.of(link(" ", "conf/", "", null, "Config", "repo2", "xml", "main", "5"),
                link(" ", "conf/", "", "tests", "Config", "repo2", "xml", "main", "6"));
        // link always puts fileName, so it is removed here to test a missing key rather than an
        // empty value.
        blank.forEach(link -> link.values().remove("fileName"));
        LinkedResourcesStore.put(noFileName, () -> blank);
        assertEquals(2, count(render(noFileName), "<tr class=\"polarion-rpw-table-content-row\">"));
    }

    @Test
    void rendersMessagesInsteadOfLinks() {
        // An unsaved item and a saved item with no stored links both get the same message.
        assertEquals("There are no linked resources.", render(new Item("P1", "WI-2", false)));
        assertEquals("There are no linked resources.", render(new Item("P1", "WI-3", true)));
        Item unreadable = itemWithTwoFiles("WI-4");
        // Unreadable links render as an empty string, not as a message.
        LinkedResourcesStore.setReadable(unreadable, false);
        assertEquals("", render(unreadable));
        Item failing = new Item("P1", "WI-5", true);
        // A supplier that throws gives the not-available message instead of letting the exception
        // escape render.
        LinkedResourcesStore.put(failing, () -> {
            throw new IllegalStateException("The RT server is not available.");
        });
        assertEquals("The linked resources are not available now.", render(failing));
    }

    @Test
    void warnsWhenViewingABaseline() {
        // A revision in the shared context puts the baseline warning before the table. finally
        // clears it so that other tests render without the warning.
        UiContextFactory.setInstance(new SharedContext("4321"));
        try {
            String html = render(itemWithTwoFiles("WI-6"));
            assertTrue(html.startsWith("<div class=\"polarion-rt-linkblock-warning\"><div class=\"rpe-message rpe-message-warning\">"
                    + "The linked resources are shown as they are now, not as they were in the viewed baseline or revision."
                    + "</div></div><table class=\"polarion-rpw-table-content\">"), html);
            // The warning does not change the rows: there are still four, as without it.
            assertEquals(4, count(html, "<tr class=\"polarion-rpw-table-content-row\">"));
        } finally {
            UiContextFactory.setInstance(null);
        }
    }
}
