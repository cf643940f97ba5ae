// Stand-in for a class of an outside library that no registry serves: only what SamlUtilities calls.
package com.vmware.horizon.random;

import java.security.SecureRandom;

/**
 * Hands out the random source for TLS contexts.
 */
public class SecureRandomUtils {

    public static SecureRandom getSecureRandomInstance() {
        return new SecureRandom();
    }
}
