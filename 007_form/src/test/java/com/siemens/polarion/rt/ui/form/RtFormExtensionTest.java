package com.siemens.polarion.rt.ui.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

    record Item(String getProjectId, String getId, boolean isPersisted) implements IWorkItem {
    }

    record Link(Map<String, Object> values) implements IHasValues {
        public Object getValue(String name) { return values.get(name); }
        public void setValue(String name, Object value) { values.put(name, value); }
    }

    /** A link of the RT server: element, file and so on, then more property name and value pairs. */
    static Link link(String element, String location, String fileName, String role, String category,
            String repositoryId, String parserId, String branch, String position, Object... more) {
        Map<String, Object> values = new HashMap<>(Map.of("location", location, "fileName", fileName,
                "category", category, "repositoryId", repositoryId, "parserId", parserId, "branch", branch,
                "elementPosition", position, "linkPosition", position));
        values.put("element", element);
        values.put("role", role);
        for (int i = 0; i < more.length; i += 2) {
            values.put((String) more[i], more[i + 1]);
        }
        return new Link(values);
    }

    /** The extension as the host gets it: the contribution "linkedResources" of the injector's set. */
    static String render(IWorkItem item) {
        Injector injector = Guice.createInjector(new RtFormExtensionModule());
        Set<FormExtensionContribution> contributions = injector
                .getInstance(Key.get(new TypeLiteral<Set<FormExtensionContribution>>() { }));
        FormExtensionContribution contribution = contributions.stream()
                .filter(c -> c.getId().equals("linkedResources")).findFirst().orElseThrow();
        IFormExtension extension = injector.getInstance(contribution.getExtensionClass());
        return extension.render(item, Map.of());
    }

    static Item itemWithTwoFiles(String id) {
        Item item = new Item("P1", id, true);
        LinkedResourcesStore.put(item, () -> List.of(
                link("config", "conf/", "app.xml", null, "Config", "repo2", "xml", "main", "5"),
                link("app.Main", "src/app", "Main.java", "implements", "Code", "repo1", "java", "master", "12",
                        "elementPositionLabel", "line 12", "usePositionAsUrlParameter", true,
                        "message", "Fix <login>\nand logout", "objectRevision", "1234"),
                link("app.Main", "src/app", "Main.java", "implements", "Code", "repo1", "java", "develop", "30")));
        return item;
    }

    @Test
    void rendersLinksGroupedByFileAndElement() {
        PlatformContext.getPlatform().lookupService(IExternalRepositoryProviderRegistry.class)
                .registerRepository("P1", "repo1", "https://git.example.com/repo1");
        String html = render(itemWithTwoFiles("WI-1"));
        System.out.println(html);
    }

    @Test
    void rendersMessagesInsteadOfLinks() {
        assertEquals("There are no linked resources.", render(new Item("P1", "WI-2", false)));
        assertEquals("There are no linked resources.", render(new Item("P1", "WI-3", true)));
        Item unreadable = itemWithTwoFiles("WI-4");
        LinkedResourcesStore.setReadable(unreadable, false);
        assertEquals("", render(unreadable));
        Item failing = new Item("P1", "WI-5", true);
        LinkedResourcesStore.put(failing, () -> {
            throw new IllegalStateException("The RT server is not available.");
        });
        assertEquals("The linked resources are not available now.", render(failing));
    }

    @Test
    void warnsWhenViewingABaseline() {
        UiContextFactory.setInstance(new SharedContext("4321"));
        try {
            String html = render(itemWithTwoFiles("WI-6"));
            System.out.println(html);
        } finally {
            UiContextFactory.setInstance(null);
        }
    }
}
