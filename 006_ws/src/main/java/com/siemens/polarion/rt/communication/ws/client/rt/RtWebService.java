/*
 * Declares the single remote RT operation, which takes a raw HashMap of projects with revisions
 * and a fetchAll flag and returns configurations.
 */
package com.siemens.polarion.rt.communication.ws.client.rt;

import com.siemens.polarion.rt.communication.ws.client.types.rt.RtProjectConfiguration;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;

public interface RtWebService extends Remote {
    RtProjectConfiguration[] getConfigurations(HashMap projectsWithRevisions, boolean fetchAll) throws RemoteException;
}
