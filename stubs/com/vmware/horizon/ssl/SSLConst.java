// Stand-in for a class of an outside library that no registry serves: only what SamlUtilities calls.
package com.vmware.horizon.ssl;

/**
 * The scheme name, protocols and cipher suites a TLS client offers.
 */
public class SSLConst {

    public static final String HTTPS = "https";

    public static final String[] CLIENT_SECURE_PROTOCOLS = { "TLSv1.3", "TLSv1.2" };

    public static final String[] CLIENT_SECURE_CIPHERSUITES = {
            "TLS_AES_256_GCM_SHA384",
            "TLS_AES_128_GCM_SHA256",
            "TLS_CHACHA20_POLY1305_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" };
}
