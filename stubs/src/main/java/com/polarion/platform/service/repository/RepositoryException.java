// Stand-in for the host's exception of a failed repository access.
package com.polarion.platform.service.repository;

public class RepositoryException extends RuntimeException {

    public RepositoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
