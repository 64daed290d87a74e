/*
 * Builds SOAP client stubs for the RT and session web services, both reached under a single base
 * URL. The constructor derives the two endpoint URLs and registers one shared session handler on
 * every port of both locators before any stub exists. After a call through an RT stub,
 * getLastResponseDate reads that response's HTTP Date header. Callers should use the session
 * service to log in and the RT service for data, so both share the session state that the common
 * handler carries.
 */
package com.siemens.polarion.rt.communication.ws.client;

import com.polarion.alm.ws.client.internal.ClientSessionHandlerInfo;
import com.siemens.polarion.rt.communication.ws.client.rt.RtWebService;
import com.siemens.polarion.rt.communication.ws.client.rt.RtWebServiceServiceLocator;
import com.siemens.polarion.rt.communication.ws.client.session.SessionWebService;
import com.siemens.polarion.rt.communication.ws.client.session.SessionWebServiceServiceLocator;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.HandlerRegistry;

import org.apache.axis.client.Call;
import org.apache.axis.client.Stub;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("squid:S1319")
public class RtCommunicationWSFactory {
    private static final String RT_SERVICE_NAME = "RTWebService";
    private static final String SESSION_SERVICE_NAME = "SessionWebService";

    private static final DateTimeFormatter formatter = DateTimeFormatter.RFC_1123_DATE_TIME;

    private URL rtServiceURL;
    private URL sessionServiceURL;
    /**
     * A single handler instance is appended to the chains of both locators, so RT calls and
     * session calls pass through the same handler object.
     */
    private HandlerInfo sessionHandler = new ClientSessionHandlerInfo();

    private RtWebServiceServiceLocator rtServiceLocator;
    private SessionWebServiceServiceLocator sessionServiceLocator;

    public RtCommunicationWSFactory(@NotNull String baseURL) throws MalformedURLException {
        rtServiceURL = new URL(baseURL + RT_SERVICE_NAME);
        sessionServiceURL = new URL(baseURL + SESSION_SERVICE_NAME);

        sessionServiceLocator = new SessionWebServiceServiceLocator();
        addSessionHandler(sessionServiceLocator);

        rtServiceLocator = new RtWebServiceServiceLocator();
        addSessionHandler(rtServiceLocator);
    }

    public SessionWebService getSessionService() throws ServiceException {
        return sessionServiceLocator.getSessionWebService(sessionServiceURL);
    }

    public RtWebService getRtService() throws ServiceException {
        return rtServiceLocator.getRtWebService(rtServiceURL);
    }

    /**
     * Reads the Date header of the last response that the given stub received, and returns it as
     * epoch milliseconds, or -1 if no call has been made or the header is absent. The parsed
     * wall-clock fields are always taken as UTC. For example, "Thu, 1 Jan 1970 00:00:10 GMT" gives
     * 10000.
     */
    public long getLastResponseDate(@NotNull RtWebService service) {
        Stub rtService = (Stub) service;
        Call call = rtService._getCall();
        if (call != null) {
            String[] header = call.getMessageContext().getResponseMessage().getMimeHeaders().getHeader("date");
            if (header != null && header.length > 0) {
                ZonedDateTime atZone = LocalDateTime.parse(header[0], formatter).atZone(ZoneId.of("UTC"));
                return atZone.toInstant().toEpochMilli();
            }
        }
        return -1;
    }

    /**
     * For every port the locator reports, this appends the shared session handler to that port's
     * handler chain. A ServiceException from port enumeration becomes an AssertionError, so a
     * failure here aborts construction rather than being declared.
     */
    private void addSessionHandler(Service service) {
        HandlerRegistry hr = service.getHandlerRegistry();
        Iterator i;
        try {
            for (i = service.getPorts(); i.hasNext();) {
                List chain = hr.getHandlerChain((QName) i.next());
                chain.add(sessionHandler);
            }
        } catch (ServiceException e) {
            throw new AssertionError("Unexpected initialization error: " + e);
        }
    }
}
