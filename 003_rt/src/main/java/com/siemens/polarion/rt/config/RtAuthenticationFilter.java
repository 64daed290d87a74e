/*
 * Servlet filter that passes a request on only when its Authorization header is non-empty and the
 * JWT helper accepts the token. Any other request gets 401 with a localized message and never
 * reaches the chain.
 */
package com.siemens.polarion.rt.config;

import com.polarion.core.util.StringUtils;
import com.polarion.platform.i18n.Localization;
import com.siemens.polarion.rt.communication.authentication.JwtTokenHelper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

public class RtAuthenticationFilter implements Filter {
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The casts assume HTTP requests and responses. A new JwtTokenHelper is created per
        // request, and it is not consulted for an empty header.
        final HttpServletResponse res = ((HttpServletResponse) response);
        final String authorizationToken = ((HttpServletRequest) request).getHeader("Authorization");
        if (StringUtils.getNullIfEmpty(authorizationToken) != null &&
            new JwtTokenHelper().isAuthorized(authorizationToken)) {
            chain.doFilter(request, res);
        } else {
            setAuthorizationNeeded(res);
        }
    }

    /**
     * sendError commits the response, so nothing else may write to it afterwards.
     */
    private void setAuthorizationNeeded(@NotNull HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED,
                Localization.getString("login.error.authorizationNeeded"));
    }

    @Override
    public void destroy() {

    }
}
