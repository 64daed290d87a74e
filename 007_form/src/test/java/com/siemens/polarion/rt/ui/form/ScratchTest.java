package com.siemens.polarion.rt.ui.form;

import java.util.List;
import com.polarion.alm.shared.api.model.rt.LinkedResourcesStore;
import org.junit.jupiter.api.Test;

class ScratchTest {
    @Test
    void interleavedRoles() {
        RtFormExtensionTest.Item item = new RtFormExtensionTest.Item("P1", "WI-9", true);
        LinkedResourcesStore.put(item, () -> List.of(
                RtFormExtensionTest.link("e", "src", "A.java", "implements", "Code", "repo1", "java", "master", "1"),
                RtFormExtensionTest.link("e", "src", "A.java", "tests", "Code", "repo1", "java", "master", "2"),
                RtFormExtensionTest.link("e", "src", "A.java", "verifies", "Code", "repo1", "java", "master", "3"),
                RtFormExtensionTest.link("e", "src", "A.java", "implements", "Code", "repo1", "java", "master", "4")));
        String html = RtFormExtensionTest.render(item);
        System.out.println("BLOCKS=" + html.split("polarion-rpw-table-content-row", -1).length);
        System.out.println(html.replaceAll("<tr class", "\n<tr class"));
    }
}
