/*
 * Builds RT server URLs as base + "/polarion/rt" + target, where the base is the configured RT or
 * RT writer URL with any trailing slash removed. If that setting is absent and this node starts
 * its own RT server, Polarion's own base URL is used instead. Otherwise the result is null.
 */
package com.siemens.polarion.rt.communication.connection;

import com.polarion.core.config.Configuration;
import com.polarion.core.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtUrlHelper {

    private static final Logger log = Logger.getLogger(RtUrlHelper.class);
    public static final String RT_BASE = "/polarion/rt";
    private final String target;
    /**
     * Holds the base chosen by the latest getURL or getWriterURL call, and getServerUrl reads it
     * right after.
     */
    private String rtBaseUrl;

    public RtUrlHelper(@NotNull String target) {
        this.target = target;
    }

    @Nullable
    public URL getURL() {
        return getRequestedURL(getRtUrl());
    }

    @Nullable
    public URL getWriterURL() {
        return getRequestedURL(getRtWriterUrl());
    }

    @Nullable
    private URL getRequestedURL(@Nullable String url) {
        rtBaseUrl = url;
        if (rtBaseUrl == null && Configuration.getInstance().rt().startRtServer()) {
            rtBaseUrl = getBaseUrl();
        }
        return rtBaseUrl != null ? getServerUrl() : null;
    }

    @Nullable
    private URL getServerUrl() {
        try {
            // The target is appended as given, so it should start with "/". An empty target, as in
            // isConfigured, yields the bare ".../polarion/rt" URL.
            return new URL(rtBaseUrl + RT_BASE + target);
        } catch (MalformedURLException e) {
            log.error("Wrong url specified: ", e);
            return null;
        }
    }

    @Nullable
    private String getRtUrl() {
        URL rtUrl = Configuration.getInstance().rt().url();
        return rtUrl != null ? clean(rtUrl.toString()) : null;
    }

    @Nullable
    private String getRtWriterUrl() {
        URL rtWriterUrl = Configuration.getInstance().rt().writerUrl();
        return rtWriterUrl != null ? clean(rtWriterUrl.toString()) : null;
    }

    @NotNull
    private String getBaseUrl() {
        return clean(Configuration.getInstance().getBaseURL().toString());
    }

    @NotNull
    private String clean(@NotNull String url) {
        return StringUtils.removeSlashAtEnd(url);
    }
}
