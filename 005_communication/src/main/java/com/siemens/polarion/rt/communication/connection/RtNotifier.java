/*
 * Sends one authenticated GET to the RT writer node to announce a configuration change, either for
 * all projects or for one project ID appended to the path. If the first attempt records an error,
 * a named background thread retries with doubling delays until a request succeeds or the trial
 * limit is reached. The response body is ignored, and success is only logged.
 */
package com.siemens.polarion.rt.communication.connection;

import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Notifies RT server of Polarion configuration changes.
 */
public class RtNotifier {

    public final static String PROJECT_NOTIFICATION_TARGET = "/configuration-change/";
    public final static String ALL_NOTIFICATION_TARGET = "/configuration-change-all";

    private final static Logger log = Logger.getLogger(RtNotifier.class);

    private final static int maxNrTrials = 6;
    private final static int delay = 1;
    private final static int delayFactor = 2;
    private final static int base = 500;
    protected RtRequestFactory.RtGetRequest request;
    private final RtResponseHandler notification = createNotification();

    public RtNotifier(@NotNull RtRequestFactory requestFactory) {
        // When no RT URL can be resolved, request stays null, send only logs an error, and getURL
        // returns null.
        request = requestFactory.isConfigured() ? requestFactory.get(ALL_NOTIFICATION_TARGET, true) : null;
    }

    public RtNotifier(@NotNull RtRequestFactory requestFactory, @NotNull String projectId) {
        request = requestFactory.isConfigured() ? requestFactory.get(PROJECT_NOTIFICATION_TARGET + projectId, true) : null;
    }

    public void send() {
        if (request != null) {
            request.withResponseHandler(notification).execute();
            if (request.getErrorMessage() != null) {
                retry();
            }
        } else {
            log.error("Request could not be formed.");
        }
    }

    private void retry() {
        Thread retryThread = new Thread(new Runnable() {
            @Override
            public void run() {
                retryImpl();
            }
        });
        retryThread.setName("Notify-Rt-Thread");
        retryThread.start();
    }

    /**
     * The delays are 500, 1000, 2000, 4000, 8000 and 16000 ms for trials one to six. That gives at
     * most six retries spread over about 31.5 seconds after the first failure.
     */
    private void retryImpl() {
        int trial = 1;
        int gradualDelay = delay;

        while (request.getErrorMessage() != null && trial <= maxNrTrials) {
            log.error("There was an error contacting RT server: " + request.getErrorMessage() + ". Polarion will retry in "
                    + (base * gradualDelay) / 1000 + " sec");
            try {
                Thread.sleep(base * gradualDelay);
            } catch (InterruptedException e) {
                // An interrupt ends the retries by throwing out of the thread's run method.
                throw new RuntimeException(e);
            }
            gradualDelay *= delayFactor;
            trial += 1;
            // Each execute clears the error message first, so the loop condition sees only the
            // latest attempt.
            request.withResponseHandler(notification).execute();
        }
        if (request.getErrorMessage() != null) {
            log.error("Unable to notify RT server of configuration change");
        }
    }

    @NotNull
    private RtResponseHandler createNotification() {
        return new RtResponseHandler() {

            @Override
            public void handle(@NotNull InputStream content) {
                log.info("RT server was successfully notified of configuration change.");
            }
        };
    }

    @Nullable
    public URL getURL() {
        return request != null ? request.getURL() : null;
    }
}
