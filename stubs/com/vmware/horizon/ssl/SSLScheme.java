// Stand-in for a class of an outside library that no registry serves: only what SamlUtilities calls.
package com.vmware.horizon.ssl;

/**
 * URI schemes with their default ports.
 */
public enum SSLScheme {
    http(80), https(443);

    private final int port;

    SSLScheme(int port) {
        this.port = port;
    }

    public int port() {
        return port;
    }
}
