/*
 * Unchecked exception reporting that the controller cannot be reached, carrying a message and
 * optionally the underlying cause.
 */
package com.cydato.core.cluster;

/**
 * Thrown when the controller is unavailable.
 */
public class ControllerUnavailableException extends RuntimeException {

    public ControllerUnavailableException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public ControllerUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
