/*
 * Creates GET and POST requests to RT server endpoints, resolving each target path against the RT
 * URL or the writer URL through RtUrlHelper. Each request holds its own HttpClient and an optional
 * response handler. execute attaches a newly signed bearer token and passes the body of a 200
 * response to the handler. Any other outcome stores a localized error message that callers read
 * with getErrorMessage. URL and client creation are protected methods that subclasses can
 * override.
 */
package com.siemens.polarion.rt.communication.connection;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.polarion.core.util.ObjectUtils;
import com.polarion.platform.i18n.Localization;
import com.siemens.polarion.rt.communication.authentication.JwtTokenHelper;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper factory class for creating the request for RT server endpoint.
 */
public class RtRequestFactory {
    private static final Logger log = Logger.getLogger(RtRequestFactory.class);

    public boolean isConfigured() {
        // An empty target resolves exactly when some RT base URL can be determined, either from
        // configuration or from an embedded server.
        if (new RtUrlHelper("").getURL() != null) {
            return true;
        }
        return false;
    }

    @NotNull
    protected URL createURL(@NotNull String target, boolean forWriterNode) {
        RtUrlHelper helper = new RtUrlHelper(target);
        // RtNotifier builds requests only after isConfigured, so a URL is expected here; the
        // writer URL also falls back to the local base URL when an embedded server runs.
        return ObjectUtils.notNull(forWriterNode ? helper.getWriterURL() : helper.getURL());
    }

    @NotNull
    protected HttpClient createHttpClient() {
        return new DefaultHttpClient();
    }

    @NotNull
    public RtGetRequest get(@NotNull String target, boolean forWriterNode) {
        return new RtGetRequest(target, forWriterNode);
    }

    @NotNull
    public RtPostRequest post(@NotNull String target, boolean forWriterNode) {
        return new RtPostRequest(target, forWriterNode);
    }

    /**
     * A non-static inner class, so every request uses its enclosing factory's createURL and
     * createHttpClient.
     */
    public abstract class RtBaseRequest {

        @NotNull
        protected final URL url;
        private String errorMessage;
        private RtResponseHandler responseHandler;
        @NotNull
        protected HttpClient client;

        public RtBaseRequest(@NotNull String target, boolean forWriterNode) {
            // URL and client are fixed at construction, and the same request can be executed
            // repeatedly, as RtNotifier's retries do.
            url = createURL(target, forWriterNode);
            client = createHttpClient();
        }

        @NotNull
        public RtBaseRequest withResponseHandler(@Nullable RtResponseHandler responseHandler) {
            this.responseHandler = responseHandler;
            return this;
        }

        protected abstract HttpRequestBase createRequest();

        public void execute() {
            HttpRequestBase httpRequest = createRequest();
            // A new token is created for each execution, so each retry carries a new expiry time.
            httpRequest.addHeader(new BasicHeader(JwtTokenHelper.REQUEST_HEADER_AUTHORIZATION, new JwtTokenHelper().createTokenString()));
            // Cleared before each attempt, so a success after an earlier failure leaves
            // getErrorMessage null.
            errorMessage = null;
            try {
                HttpResponse response = client.execute(httpRequest);
                // Only status 200 counts as success; any other code, including other 2xx codes,
                // records an error.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    if (responseHandler != null) {
                        // The handler must read the stream before it returns, because the finally
                        // block releases the connection afterward.
                        responseHandler.handle(response.getEntity().getContent());
                    }
                } else {
                    errorMessage = Localization.getString("rt.server.returnedStatus",
                            new Object[] { response.getStatusLine().getStatusCode() });
                    log.error(errorMessage);
                }
            } catch (IOException e) {
                // Network failures get a generic "unavailable" message, and the exception itself
                // is only logged.
                errorMessage = Localization.getString("rt.server.unavailable");
                log.error(errorMessage, e);
            } finally {
                httpRequest.releaseConnection();
            }
        }

        @Nullable
        public String getErrorMessage() {
            return errorMessage;
        }

        @NotNull
        public URL getURL() {
            return url;
        }
    }

    public class RtGetRequest extends RtBaseRequest {

        private RtGetRequest(@NotNull String target, boolean forWriterNode) {
            super(target, forWriterNode);
        }

        @Override
        protected HttpRequestBase createRequest() {
            return new HttpGet(url.toString());
        }
    }

    public class RtPostRequest extends RtBaseRequest {

        private StringEntity body;

        private RtPostRequest(@NotNull String target, boolean forWriterNode) {
            super(target, forWriterNode);
        }

        @NotNull
        public RtPostRequest withBody(@Nullable Object bodyObject) {
            // The object is serialized once here as UTF-8 JSON, so later changes to it are not
            // sent; passing null clears the body.
            body = bodyObject != null ? new StringEntity(serializeBody(bodyObject), StandardCharsets.UTF_8) : null;
            return this;
        }

        @Override
        protected HttpRequestBase createRequest() {
            HttpPost httpPost = new HttpPost(url.toString());
            // The JSON content type is set even when there is no body.
            httpPost.setHeader("Content-type", "application/json");
            if (body != null) {
                httpPost.setEntity(body);
            }
            return httpPost;
        }

        @NotNull
        private String serializeBody(@NotNull Object bodyObject) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                return mapper.writeValueAsString(bodyObject);
            } catch (JsonProcessingException e) {
                // Serialization failures surface as unchecked exceptions from withBody.
                throw new RuntimeException(e);
            }
        }

    }

}
