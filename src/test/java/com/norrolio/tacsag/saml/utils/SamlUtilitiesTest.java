/*
 * Tests SamlUtilities against two loopback servers that are started once for the class. One is
 * plain HTTP and the other is HTTPS, presenting the chain from the server.p12 test resource. start
 * initializes OpenSAML and records the SHA-256 thumbprints of the leaf and issuer certificates,
 * and the pinning test compares against these. Both servers share the same handlers: /metadata
 * sends the fixed metadata with a known length, and /chunked sends a variant in chunks. stop shuts
 * both servers down after all tests.
 */
package com.norrolio.tacsag.saml.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrolio.tacsag.exception.SamlException;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensaml.core.config.InitializationService;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;

class SamlUtilitiesTest {

    private static final String ENTITY_ID = "https://idp.example.org/saml";
    private static final String METADATA = "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\""
            + ENTITY_ID + "\"><md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
            + "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\""
            + " Location=\"https://idp.example.org/sso\"/></md:IDPSSODescriptor></md:EntityDescriptor>";
    private static final String AUTHN_REQUEST = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
            + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_a1\" Version=\"2.0\""
            + " IssueInstant=\"2026-12-16T00:00:00Z\" AssertionConsumerServiceURL=\"https://sp.example.org/acs\">"
            + "<saml:Issuer>https://sp.example.org</saml:Issuer></samlp:AuthnRequest>";
    /**
     * Opens both the keystore and the private key inside it.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    private static HttpServer httpServer;
    private static HttpsServer httpsServer;
    /**
     * Lower-case hex, the same form CertUtilities.getCertThumbPrint produces, so the strings
     * compare directly.
     */
    private static String thumbprint;
    private static String issuerThumbprint;

    @BeforeAll
    static void start() throws Exception {
        // The caller's part: OpenSAML's registry is started once before the first call.
        InitializationService.initialize();

        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = SamlUtilitiesTest.class.getResourceAsStream("/server.p12")) {
            keyStore.load(in, PASSWORD);
        }
        // The server presents its own certificate and then the one of its issuer.
        final Certificate[] chain = keyStore.getCertificateChain("server");
        // The chain must hold at least two certificates: index 0 is the leaf the server proves it
        // owns, and index 1 is its issuer.
        thumbprint = sha256Thumbprint(chain[0]);
        issuerThumbprint = sha256Thumbprint(chain[1]);
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        final SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are given, because this side serves TLS; null trust managers and
        // random source take the defaults.
        context.init(keyManagers.getKeyManagers(), null, null);

        // Port 0 lets the OS pick a free port, and base later reads the one actually bound.
        httpServer = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(context));
        serve(httpsServer);
    }

    /**
     * SHA-256 yields 32 bytes, which HexFormat writes as 64 hex digits;
     * CertUtilities.getHashAlgFromThumbprint maps that length back to SHA-256.
     */
    private static String sha256Thumbprint(final Certificate cert) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
    }

    private static HttpServer serve(final HttpServer server) {
        server.createContext("/metadata", exchange -> {
            final byte[] body = METADATA.getBytes(StandardCharsets.UTF_8);
            // Sends the exact byte count, so the client reads a fixed-length body rather than
            // chunks.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Length 0 makes the server send the body in chunks; the flush ends the first one.
        server.createContext("/chunked", exchange -> {
            // Each é is two bytes in UTF-8, so the entityID comes back intact only if the client
            // decodes the bytes as UTF-8. Splitting at byte 100 spreads the body over two chunks,
            // which the client must join before parsing.
            final byte[] body = METADATA.replace(ENTITY_ID, ENTITY_ID + "/\u00e9t\u00e9").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 100);
                out.flush();
                out.write(body, 100, body.length - 100);
            }
        });
        server.start();
        return server;
    }

    /**
     * Builds the URL prefix from the port the OS assigned.
     */
    private static String base(final HttpServer server, final String scheme) {
        return scheme + "://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        // Zero means no delay for open exchanges to finish.
        httpServer.stop(0);
        httpsServer.stop(0);
    }

    @Test
    void unmarshallMessageGivesTheObjectRegisteredForTheRootElement() throws Exception {
        final AuthnRequest request = (AuthnRequest) SamlUtilities.unmarshallMessage(AUTHN_REQUEST);
        assertEquals("https://sp.example.org/acs", request.getAssertionConsumerServiceURL());
        assertEquals(ENTITY_ID, ((EntityDescriptor) SamlUtilities.unmarshallMessage(METADATA)).getEntityID());

        // Truncated XML fails in parsing.
        assertThrows(SamlException.class, () -> SamlUtilities.unmarshallMessage("<md:EntityDescriptor"));
        // Well-formed, but no unmarshaller is registered for this root element.
        assertThrows(SamlException.class, () -> SamlUtilities.unmarshallMessage("<unknown xmlns=\"urn:example\"/>"));
    }

    @Test
    void marshallObjectWritesTheObjectBackAsText() throws Exception {
        final String xml = SamlUtilities.marshallObject(SamlUtilities.unmarshallMessage(AUTHN_REQUEST));
        assertTrue(xml.contains("AssertionConsumerServiceURL=\"https://sp.example.org/acs\""), xml);
        assertTrue(xml.contains("https://sp.example.org</saml:Issuer>"), xml);

        // Null in gives null out rather than an exception.
        assertNull(SamlUtilities.marshallObject(null));
    }

    @Test
    void getMetaDataFetchesOverHttp() throws Exception {
        assertEquals(ENTITY_ID, SamlUtilities.getMetaData(base(httpServer, "http") + "/metadata").getEntityID());

        // No context matches this path, so the server answers 404 and the fetch fails.
        assertThrows(SamlException.class, () -> SamlUtilities.getMetaData(base(httpServer, "http") + "/missing"));
        // A null URL surfaces as SamlException, not as a NullPointerException.
        assertThrows(SamlException.class, () -> SamlUtilities.getMetaData(null));
    }

    @Test
    void getMetaDataTrustsOnlyTheServerWithThePinnedThumbprint() throws Exception {
        final String url = base(httpsServer, "https") + "/metadata";
        // Pinning the leaf's thumbprint lets the handshake succeed although no CA is trusted.
        assertEquals(ENTITY_ID, SamlUtilities.getMetaData(url, thumbprint).getEntityID());
        assertEquals(ENTITY_ID + "/\u00e9t\u00e9",
                SamlUtilities.getMetaData(base(httpsServer, "https") + "/chunked", thumbprint).getEntityID());
        assertThrows(SamlException.class, () -> SamlUtilities.getMetaData(url, "0".repeat(64)));
        // The issuer's thumbprint is refused, so the pin matches the server's own certificate and
        // not one further up the chain.
        assertThrows(SamlException.class, () -> SamlUtilities.getMetaData(url, issuerThumbprint));

        // A plain http URL goes through HttpClient even with a thumbprint.
        assertEquals(ENTITY_ID, SamlUtilities.getMetaData(base(httpServer, "http") + "/metadata", thumbprint).getEntityID());
    }
}
