package examples.form;

import com.google.inject.Guice;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.polarion.alm.shared.api.model.rt.LinkedResourcesStore;
import com.polarion.alm.tracker.model.IWorkItem;
import com.polarion.alm.ui.server.forms.extensions.FormExtensionContribution;
import com.polarion.alm.ui.server.forms.extensions.IFormExtension;
import com.siemens.polarion.rt.communication.RtServerAccessor;
import com.siemens.polarion.rt.ui.form.RtFormExtensionModule;

import java.util.Map;
import java.util.Set;

/**
 * Does the host's part for the form extension: binds {@link RtFormExtensionModule}, takes the contribution
 * "linkedResources" from the set of form extensions, instantiates its class and renders a saved work item whose
 * linked resources field carries the item's links from the RT server (settings {@code rt.url} and
 * {@code rt.sharedSecret}, from the file named by {@code -Dpolarion.config} or system properties). Prints the HTML.
 * <p>
 * Usage: {@code FormExample <projectId> <workItemId>}
 */
public class FormExample {

  public static void main(String[] args) {
    if (args.length != 2) {
      System.err.println("usage: FormExample <projectId> <workItemId>");
      System.exit(2);
    }
    IWorkItem workItem = new IWorkItem() {
      public String getProjectId() { return args[0]; }
      public String getId() { return args[1]; }
      public boolean isPersisted() { return true; }
    };
    LinkedResourcesStore.put(workItem, () -> RtServerAccessor.get().getWorkItemLinks(args[0], args[1]));

    var injector = Guice.createInjector(new RtFormExtensionModule());
    var contribution = injector.getInstance(Key.get(new TypeLiteral<Set<FormExtensionContribution>>() {}))
        .stream().filter(c -> c.getId().equals("linkedResources")).findFirst().orElseThrow();
    IFormExtension extension = injector.getInstance(contribution.getExtensionClass());
    System.out.println(extension.render(workItem, Map.of()));
  }
}
