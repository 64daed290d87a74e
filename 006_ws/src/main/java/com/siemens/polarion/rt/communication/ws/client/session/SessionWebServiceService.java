/*
 * Declares the JAX-RPC service that hands out SessionWebService stubs, either at its default
 * address or at a given URL.
 */
package com.siemens.polarion.rt.communication.ws.client.session;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface SessionWebServiceService extends Service {
    String getSessionWebServiceAddress();
    SessionWebService getSessionWebService() throws ServiceException;
    SessionWebService getSessionWebService(URL portAddress) throws ServiceException;
}
