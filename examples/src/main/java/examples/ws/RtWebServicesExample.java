package examples.ws;

import com.siemens.polarion.rt.communication.ws.RtStandaloneAxis;

import java.util.concurrent.CountDownLatch;

/**
 * Does the host's part for the RT SOAP services: starts {@link RtStandaloneAxis} on the given port and serves
 * {@code http://localhost:<port>/axis/services/RtWebService} and {@code .../SessionWebService} until stopped
 * (Ctrl+C). Settings come from the file named by {@code -Dpolarion.config=...}: {@code rt.configurationsFolder}
 * (one {@code <projectId>.json} a project), {@code ws.user} and {@code ws.password}.
 * <p>
 * Usage: {@code RtWebServicesExample <port>}
 */
public class RtWebServicesExample {

  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      System.err.println("usage: RtWebServicesExample <port>");
      System.exit(2);
    }
    var axis = new RtStandaloneAxis();
    axis.start(Integer.parseInt(args[0]));
    var stopped = new CountDownLatch(1);
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      axis.stop();
      stopped.countDown();
    }));
    System.out.println("Serving http://localhost:" + args[0] + "/axis/services/RtWebService and SessionWebService");
    stopped.await();
  }
}
