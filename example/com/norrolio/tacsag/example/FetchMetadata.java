package com.norrolio.tacsag.example;

import com.norrolio.tacsag.exception.SamlException;
import com.norrolio.tacsag.saml.utils.SamlUtilities;

import org.opensaml.core.config.InitializationService;
import org.opensaml.saml.saml2.metadata.impl.EntityDescriptorImpl;

/**
 * Fetches an identity provider's metadata and prints its entityID and XML.
 * <p>
 * Arguments: the metadata URL and, optionally, the server certificate's thumbprint.
 */
public class FetchMetadata {

    public static void main(final String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: FetchMetadata <metadata URL> [<thumbprint>]");
            System.exit(2);
        }
        // The caller's part: OpenSAML's registry is started once before the first call.
        InitializationService.initialize();
        try {
            final EntityDescriptorImpl descriptor = SamlUtilities.getMetaData(args[0], args.length > 1 ? args[1] : null);
            System.out.println("entityID: " + descriptor.getEntityID());
            System.out.println(SamlUtilities.marshallObject(descriptor));
        } catch (final SamlException e) {
            System.err.println("error: " + e.getMessage());
            if (e.getCause() != null) {
                System.err.println("cause: " + e.getCause());
            }
            System.exit(1);
        }
    }
}
