/*
 * Passes log-in, session end and subject checks to one facade created per instance, so all three
 * calls go through that same facade.
 */
package com.siemens.polarion.rt.communication.ws.services;

import com.polarion.alm.ws.services.AuthFacade;

import java.rmi.RemoteException;

import org.jetbrains.annotations.NotNull;

public class SessionWebService {
	@NotNull
	private AuthFacade authFacade = new AuthFacade();

	public void logIn(String mangledUserName, String password) throws RemoteException {
		// Any RemoteException from the facade reaches the caller unchanged.
		this.authFacade.logIn(mangledUserName, password);
	}

	public void endSession() {
		this.authFacade.endSession();
	}

	public boolean hasSubject() {
		return this.authFacade.hasSubject();
	}
}
