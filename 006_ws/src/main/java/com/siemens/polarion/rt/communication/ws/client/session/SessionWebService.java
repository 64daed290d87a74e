/*
 * Declares the remote session operations: log in with credentials, end the session, and ask
 * whether a subject is present.
 */
package com.siemens.polarion.rt.communication.ws.client.session;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface SessionWebService extends Remote {
    void logIn(String username, String password) throws RemoteException;

    void endSession() throws RemoteException;

    boolean hasSubject() throws RemoteException;
}
