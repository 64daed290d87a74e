// Stand-in for the host's exception whose message is shown to the user as it is.
package com.polarion.core.util.exceptions;

public class UserFriendlyRuntimeException extends RuntimeException {

    public UserFriendlyRuntimeException(String message) {
        super(message);
    }
}
