/*
 * Declares the JAX-RPC service that hands out RtWebService stubs, either at the default address or
 * at a given URL.
 */
package com.siemens.polarion.rt.communication.ws.client.rt;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface RtWebServiceService extends Service {
    String getRtWebServiceAddress();
    RtWebService getRtWebService() throws ServiceException;
    RtWebService getRtWebService(URL portAddress) throws ServiceException;
}
