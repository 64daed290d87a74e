// Stand-in for the host's sign-in facade of its web services. It accepts the one user and password
// of the host settings "ws.user" and "ws.password". The signed-in state belongs to the caller's
// Axis session (MessageContext.getCurrentContext().getSession()); with SimpleAxisServer that is the
// session whose key the client sends back as a cookie, so a client that does not send the cookie
// gets a new session, not signed in, on every call. Outside an Axis call the facade itself is the session.
package com.polarion.alm.ws.services;

import com.polarion.core.config.Configuration;

import java.rmi.RemoteException;

import org.apache.axis.MessageContext;
import org.apache.axis.session.Session;
import org.apache.axis.session.SimpleSession;
import org.jetbrains.annotations.NotNull;

public class AuthFacade {

    private static final String SUBJECT = AuthFacade.class.getName() + ".subject";

    private final Session ownSession = new SimpleSession();

    public void logIn(String user, String password) throws RemoteException {
        String expectedUser = Configuration.get("ws.user");
        String expectedPassword = Configuration.get("ws.password");
        if (expectedUser == null || expectedPassword == null || !expectedUser.equals(user)
                || !expectedPassword.equals(password)) {
            throw new RemoteException("Authentication failed for user " + user);
        }
        session().set(SUBJECT, user);
    }

    public boolean hasSubject() {
        return session().get(SUBJECT) != null;
    }

    public void endSession() {
        session().remove(SUBJECT);
    }

    @NotNull
    private Session session() {
        MessageContext context = MessageContext.getCurrentContext();
        Session session = context == null ? null : context.getSession();
        return session == null ? ownSession : session;
    }
}
