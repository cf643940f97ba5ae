// Stand-in for a class of an outside library that no registry serves: only what SamlUtilities calls.
package com.vmware.horizon.pki.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

/**
 * Certificate thumbprints: lower-case hex digests of a certificate's DER encoding.
 */
public class CertUtilities {

    /**
     * Picks the digest algorithm from the thumbprint's number of hex digits.
     */
    public static String getHashAlgFromThumbprint(String thumbprint) throws CertificateException {
        switch (thumbprint.length()) {
            case 40:
                return "SHA-1";
            case 64:
                return "SHA-256";
            case 96:
                return "SHA-384";
            case 128:
                return "SHA-512";
            default:
                throw new CertificateException("No hash algorithm gives a thumbprint of " + thumbprint.length() + " hex digits");
        }
    }

    /**
     * Returns the lower-case hex digest of the certificate's DER encoding.
     */
    public static String getCertThumbPrint(X509Certificate cert, String alg) throws CertificateException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(alg).digest(cert.getEncoded()));
        } catch (final NoSuchAlgorithmException e) {
            throw new CertificateException(e.getMessage(), e);
        }
    }
}
