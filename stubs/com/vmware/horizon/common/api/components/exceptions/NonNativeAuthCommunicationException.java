// Stand-in for a class of an outside library that no registry serves: only what SamlUtilities calls.
package com.vmware.horizon.common.api.components.exceptions;

/**
 * Thrown when the connection to a remote authentication service cannot be set up.
 */
public class NonNativeAuthCommunicationException extends Exception {

    public NonNativeAuthCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
