/*
 * Serves as the Axis service locator for RtWebService. Each lookup creates a new
 * RtWebServiceSoapBindingStub bound to this locator and names it with the current WSDD port name.
 * Stubs come from the stored default address or from a caller's URL. Both the address and the port
 * name are mutable fields, so a change affects only stubs created afterwards. getPorts exposes the
 * port QName, which RtCommunicationWSFactory uses to attach its session handler.
 */
package com.siemens.polarion.rt.communication.ws.client.rt;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.Remote;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.client.Service;
import org.apache.axis.client.Stub;

@SuppressWarnings("all")
public class RtWebServiceServiceLocator extends Service implements RtWebServiceService {

    public RtWebServiceServiceLocator() {}


    public RtWebServiceServiceLocator(EngineConfiguration config) {
        super(config);
    }

    public RtWebServiceServiceLocator(String wsdlLoc, QName sName) throws ServiceException {
        super(wsdlLoc, sName);
    }

    /**
     * This is the default endpoint used by the no-argument getRtWebService and by getPort; it is
     * replaced through setRtWebServiceEndpointAddress or setEndpointAddress.
     */
    private String RtWebService_address = "http://localhost:8888/polarion/rt-connect/services/RtWebService";

    public String getRtWebServiceAddress() {
        return RtWebService_address;
    }

    private String RtWebServiceWSDDServiceName = "RtWebService";

    public String getRtWebServiceWSDDServiceName() {
        return RtWebServiceWSDDServiceName;
    }

    public void setRtWebServiceWSDDServiceName(String name) {
        RtWebServiceWSDDServiceName = name;
    }

    public RtWebService getRtWebService() throws ServiceException {
       URL endpoint;
        try {
            endpoint = new URL(RtWebService_address);
        }
        catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
        return getRtWebService(endpoint);
    }

    /**
     * If stub creation fails with an AxisFault, this returns null instead of throwing, so callers,
     * including RtCommunicationWSFactory.getRtService, must allow for a null result.
     */
    public RtWebService getRtWebService(URL portAddress) throws ServiceException {
        try {
            RtWebServiceSoapBindingStub _stub = new RtWebServiceSoapBindingStub(portAddress, this);
            _stub.setPortName(getRtWebServiceWSDDServiceName());
            return _stub;
        }
        catch (AxisFault e) {
            return null;
        }
    }

    public void setRtWebServiceEndpointAddress(String address) {
        RtWebService_address = address;
    }

    /**
     * Only interfaces assignable to RtWebService produce a stub at the default address. Any
     * failure inside the try block, including a malformed address, is wrapped in a
     * ServiceException, and every other interface ends in the final throw.
     */
    public Remote getPort(Class serviceEndpointInterface) throws ServiceException {
        try {
            if (RtWebService.class.isAssignableFrom(serviceEndpointInterface)) {
                RtWebServiceSoapBindingStub _stub = new RtWebServiceSoapBindingStub(new URL(RtWebService_address), this);
                _stub.setPortName(getRtWebServiceWSDDServiceName());
                return _stub;
            }
        }
        catch (Throwable t) {
            throw new ServiceException(t);
        }
        throw new ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * A null port name falls back to lookup by interface. A local part of "RtWebService" returns
     * the default-address stub whatever interface is passed. Any other name does the interface
     * lookup and then renames the stub's port to the given QName.
     */
    public Remote getPort(QName portName, Class serviceEndpointInterface) throws ServiceException {
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        String inputPortName = portName.getLocalPart();
        if ("RtWebService".equals(inputPortName)) {
            return getRtWebService();
        }
        else  {
            Remote _stub = getPort(serviceEndpointInterface);
            ((Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public QName getServiceName() {
        return new QName("http://ws.polarion.com/RtWebService", "RtWebServiceService");
    }

    /**
     * This set is built lazily on the first getPorts call and holds exactly one QName, so the
     * handler registration loop runs once.
     */
    private HashSet ports = null;

    public Iterator getPorts() {
        if (ports == null) {
            ports = new HashSet();
            ports.add(new QName("http://ws.polarion.com/RtWebService", "RtWebService"));
        }
        return ports.iterator();
    }

    /**
     * Only the port name "RtWebService" is accepted; any other name throws.
     */
    public void setEndpointAddress(String portName, String address) throws ServiceException {

        if ("RtWebService".equals(portName)) {
            setRtWebServiceEndpointAddress(address);
        }
        else
        {
            throw new ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
     * Only the local part is compared, so the namespace of the QName has no effect.
     */
    public void setEndpointAddress(QName portName, String address) throws ServiceException {
        setEndpointAddress(portName.getLocalPart(), address);
    }
}
