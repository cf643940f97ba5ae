package com.norrolio.tacsag.exception;

/**
 * Thrown when SAML text or metadata cannot be parsed, unmarshalled, marshalled or fetched.
 */
public class SamlException extends Exception {

    public SamlException(String message) {
        super(message);
    }

    public SamlException(String message, Throwable cause) {
        super(message, cause);
    }
}
