package com.norrolio.tacsag.saml.utils;

import com.norrolio.tacsag.common.Const;
import com.norrolio.tacsag.exception.SamlException;
import com.vmware.horizon.common.api.components.exceptions.NonNativeAuthCommunicationException;
import com.vmware.horizon.pki.util.CertUtilities;
import com.vmware.horizon.random.SecureRandomUtils;
import com.vmware.horizon.ssl.SSLConst;
import com.vmware.horizon.ssl.SSLScheme;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;
import net.shibboleth.utilities.java.support.xml.BasicParserPool;
import net.shibboleth.utilities.java.support.xml.QNameSupport;
import net.shibboleth.utilities.java.support.xml.XMLParserException;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Marshaller;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.io.Unmarshaller;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.saml.saml2.metadata.impl.EntityDescriptorImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static helpers that turn SAML XML text into OpenSAML objects and back, and fetch IdP metadata
 * over HTTP or over a TLS socket pinned to one certificate thumbprint.
 */
public class SamlUtilities {

    private static Logger                log                    = Logger.getLogger(SamlUtilities.class);



    private static final int             CONNECTION_TIMEOUT     = 60000;
    private static final int             SO_TIMEOUT             = 30000;

    public static XMLObject unmarshallMessage(String messageXML) throws SamlException {
        try {
            // A null messageXML throws NullPointerException here. The text is encoded as UTF-8
            // before parsing.
            ByteArrayInputStream bais = new ByteArrayInputStream(messageXML.getBytes(Const.utf8Charset));
            BasicParserPool parserPool = new BasicParserPool();
            // The pool must be initialized before parse. A new pool is built on every call.
            parserPool.initialize();
            Document messageDoc = parserPool.parse(bais);
            Element messageElem = messageDoc.getDocumentElement();

            // The unmarshaller is chosen by the root element's name. The result is null when none
            // is registered for that name.
            Unmarshaller unmarshaller = XMLObjectProviderRegistrySupport.getUnmarshallerFactory().getUnmarshaller(messageElem);
            if (unmarshaller == null) {
                throw new SamlException("Unable to unmarshall message, no unmarshaller registered for element " + QNameSupport.getNodeQName(messageElem));
            }
            return unmarshaller.unmarshall(messageElem);
        } catch (XMLParserException e) {
            throw new SamlException("Unable to parse message into a DOM", e);
        } catch (UnmarshallingException e) {
            throw new SamlException("Unable to unmarshall message from its DOM", e);
        } catch (ComponentInitializationException e) {
            throw new SamlException("Unable to initialize parse pool", e);
        }
    }

    public static String marshallObject(XMLObject xmlObj) throws SamlException {
        if (xmlObj == null) {
            // Null in gives null out.
            return null;
        }

        Marshaller marshaller = XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(xmlObj);
        Element xmlObjDOM = null;
        try {
            xmlObjDOM = marshaller.marshall(xmlObj);
        } catch (MarshallingException e) {
            throw new SamlException(e.getMessage(), e);
        }
        StringWriter writer = new StringWriter();
        try {
            writeNode(xmlObjDOM, writer);
        } catch (TransformerException e) {
            throw new SamlException("Failed to transform XML Node into StringWriter.", e);
        }
        return writer.toString();
    }

    public static void writeNode(@Nonnull final Node node, @Nonnull StringWriter output) throws TransformerException {

        final DOMSource domSource = new DOMSource(node);
        final StreamResult result = new StreamResult(output);
        // Names the JDK's built-in XSLTC factory, so the TransformerFactory found on the classpath
        // is not used.
        final TransformerFactory transformerFactory = TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", null);

        // With no stylesheet, this is an identity transform that copies the node unchanged into
        // the writer.
        Transformer transformer = transformerFactory.newTransformer();

        try {
            transformer.transform(domSource, result);
        } finally {
            // Flushes even when the transform fails, so the writer holds whatever was written.
            output.flush();
        }
    }

    /**
     * Creates a socket factory that only trusts a server presenting a certificate with the given thumbprint.
     *
     * @param certThumbprint
     * @return
     * @throws NonNativeAuthCommunicationException
     */
    private static SSLSocketFactory createSocketFactory(@Nonnull final String certThumbprint) throws NonNativeAuthCommunicationException {
        try {
            final TrustManager[] thumbprintTrustManagers = new TrustManager[] { new X509TrustManager() {
                @Override
                @Nullable
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                @Override
                public void checkClientTrusted(final X509Certificate[] certs, final String authType) {
                }

                @Override
                public void checkServerTrusted(final X509Certificate[] certs, final String authType) throws CertificateException {
                    try {
                        // A null or empty chain skips the check and ends in the
                        // CertificateException below.
                        if ((certs != null) && (certs.length > 0)) {
                            // grab the hash algorithm from the passed in thumbprint
                            final String hashAlg = CertUtilities.getHashAlgFromThumbprint(certThumbprint);

                            // only the first certificate, the server's own, is checked: the others are its issuers
                            final X509Certificate cert = certs[0];
                            // calculate the thumbprint based on the hash algorithm and cert, than compare it with the expected thumbprint value
                            if (certThumbprint.equals(CertUtilities.getCertThumbPrint(cert, hashAlg))) {
                                return; //we found the matching thumbprint, we are done.
                            }
                        }
                    } catch (final CertificateException e) {
                        // A thumbprint that cannot be computed is logged and counts as no match.
                        log.error("Unable to calculate certificate thumbprint: " + e.getMessage(), e);
                    }
                    // if we have not found the matching thumbprint, throw an exception.
                    throw new CertificateException();
                }
            } };
            final SSLContext sc = SSLContext.getInstance("TLS");
            // Null key managers mean this side presents no client certificate.
            sc.init(null, thumbprintTrustManagers, SecureRandomUtils.getSecureRandomInstance());
            return sc.getSocketFactory();
        } catch (final KeyManagementException e) {
            log.error("got exception from creating connection obj: " + e.toString());
            throw new NonNativeAuthCommunicationException("50102 - Unable to Connect to Remote Authentication Service", e);
        } catch (final NoSuchAlgorithmException e) {
            log.error("got exception from creating connection obj: " + e.toString());
            throw new NonNativeAuthCommunicationException("50102 - Unable to Connect to Remote Authentication Service", e);
        }
    }

    /**
     * This method retrieves SAML metadata from a SAML IDP.
     * <p>
     * Uses the thumbprint-checked SSL connection for https URLs when a thumbprint is given, plain HttpClient otherwise.
     *
     * @param metadataURL
     * @param certThumbprint
     * @return EntityDescriptorImpl from the Metadata URL
     * @throws SamlException
     *
     */
    public static EntityDescriptorImpl getMetaData(@Nullable final String metadataURL, @Nullable final String certThumbprint) throws SamlException {
        if (metadataURL == null) {
            throw new SamlException("metadataURL is null");
        }
        final URI metadataURI;
        try {
            metadataURI = new URI(metadataURL);
        } catch (final URISyntaxException e) {
            throw new SamlException(e.getMessage(), e);
        }

        final int TIMEOUT = 60000;
        // The pinned-thumbprint path is used only for https with a thumbprint. Every other
        // case goes through HttpClient. TIMEOUT is in milliseconds and is used as the socket
        // read timeout.
        if (SSLConst.HTTPS.equals(metadataURI.getScheme()) && (certThumbprint != null)) {
            return getMetaDataSsl(metadataURI, certThumbprint, TIMEOUT);
        } else {
            // Passes the text of the parsed URI, so malformed input has already failed above.
            return getMetaData(metadataURI.toString());
        }
    }

    /**
     * This method retrieves SAML metadata from a SAML IDP.
     *
     * @param metadataURL
     * @return EntityDescriptorImpl from the Metadata URL
     * @throws SamlException
     *
     */
    @Nonnull
    public static EntityDescriptorImpl getMetaData(@Nonnull final String metadataURL) throws SamlException {
        if (metadataURL == null) {
            throw new SamlException("metadataURL is null", null);
        }

        // Timeouts are in milliseconds: 30 s between reads and 60 s to connect.
        // useSystemProperties makes proxy and TLS settings follow the JVM system properties.
        final RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(SO_TIMEOUT)
                .setConnectTimeout(CONNECTION_TIMEOUT).build();
        try (final CloseableHttpClient httpClient = HttpClientBuilder.create().useSystemProperties()
                .setDefaultRequestConfig(requestConfig).build()) {
            final HttpGet httpGet = new HttpGet(metadataURL);
            final HttpResponse httpResponse = httpClient.execute(httpGet);
            // Any status other than 200 is an error.
            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                final String msg = "HttpClient received " + httpResponse.getStatusLine().getStatusCode()
                        + " response while trying to get metadata";
                log.error(msg + ". URL = " + metadataURL);
                throw new SamlException(msg, null);
            }
            // The whole body is read into memory before parsing.
            final ByteArrayInputStream bais = new ByteArrayInputStream(EntityUtils.toByteArray(httpResponse.getEntity()));
            final BasicParserPool parserPool = new BasicParserPool();
            parserPool.initialize();
            final Document metadataDocument = parserPool.parse(bais);
            final Element metadataElement = metadataDocument.getDocumentElement();

            final Unmarshaller unmarshaller = XMLObjectProviderRegistrySupport.getUnmarshallerFactory().getUnmarshaller(
                    metadataElement);
            if (unmarshaller == null) {
                throw new SamlException("Unable to unmarshall metadata, no unmarshaller registered for element "
                        + QNameSupport.getNodeQName(metadataElement), null);
            }

            // If the root element unmarshalls to some other type, the ClassCastException is not in
            // the catch list and propagates unwrapped.
            return (EntityDescriptorImpl)unmarshaller.unmarshall(metadataElement);
        } catch (final UnmarshallingException e) {
            throw new SamlException("Unable to unmarshall metadata from its DOM", e);
        } catch (final XMLParserException e) {
            throw new SamlException("Unable to parse metadata XML into a DOM", e);
        } catch (final ComponentInitializationException | IOException e) {
            throw new SamlException(e.getMessage(), e);
        }
    }

    /**
     *
     * Retrieve IDP Metadata over an SSL socket that only trusts the certificate with the given thumbprint.
     *
     * @param uri
     * @param certThumbprint
     * @param timeout
     * @return
     * @throws SamlException
     *
     */
    private static EntityDescriptorImpl getMetaDataSsl(final URI uri, @Nonnull final String certThumbprint, final int timeout) throws SamlException {
        int port = uri.getPort();
        if (port == -1) {
            if (SSLScheme.https.name().equals(uri.getScheme())) {
                port = SSLScheme.https.port();
            } else {
                port = SSLScheme.http.port();
            }
        }
        try {
            final SSLSocketFactory sslSocketFactory = createSocketFactory(certThumbprint);
            final Socket socket = new Socket(uri.getHost(), port);
            // Wraps the already connected plain socket. autoClose is true, so closing sslSocket
            // also closes socket.
            final SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(socket, socket.getInetAddress()
                    .getHostAddress(), socket.getPort(), true);
            // Only the suites and protocols listed in SSLConst are offered to the server.
            sslSocket.setEnabledCipherSuites(SSLConst.CLIENT_SECURE_CIPHERSUITES);
            sslSocket.setEnabledProtocols(SSLConst.CLIENT_SECURE_PROTOCOLS);
            sslSocket.setSoTimeout(timeout);
            // The handshake runs checkServerTrusted below, so a thumbprint mismatch fails here,
            // before any request bytes are written.
            sslSocket.startHandshake();

            try (Writer out = new OutputStreamWriter(sslSocket.getOutputStream(), "UTF-8")) {
                // Make sure that we use streams where the default charset
                // is UTF-8. Hence the "UTF-8" in the line above. The input
                // below is read as ISO-8859-1, one char per byte, so chunk
                // lengths count bytes; the body is decoded as UTF-8 at the end.
                try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream(),
                        StandardCharsets.ISO_8859_1))) {
                    // The request line carries the full URI as its target. HTTP/1.1 requires the
                    // Host header, Connection: close makes the server end the stream after the
                    // response, and the blank line after them ends the request.
                    out.write("GET " + uri.toString() + " HTTP/1.1\r\n");
                    out.write("Host: " + uri.getHost() + "\r\n");
                    out.write("Connection: close\r\n");
                    out.write("\r\n");
                    // "Terminate" the HTTP request
                    out.flush();

                    // header
                    String s;
                    final StringBuilder header = new StringBuilder();
                    // readLine strips the line endings, so the blank line that ends the headers
                    // reads as "". The header lines are kept with CRLF added back.
                    while (!((s = bufferedReader.readLine()).equals(""))) {
                        header.append(s + "\r\n");
                    }

                    final StringBuilder body = new StringBuilder();
                    // the first body line may be a hex chunk length
                    final String firstBodyLine = bufferedReader.readLine();
                    // Integer.MAX_VALUE means no limit; it stays in force when the first body line
                    // is not a hex number.
                    int length = Integer.MAX_VALUE;
                    try {
                        // A chunk size line is hex, so "1F4" gives a length of 500 bytes.
                        // trim drops stray whitespace before parsing.
                        length = Integer.parseInt(firstBodyLine.trim(), 16);
                    } catch (final NumberFormatException ex) {
                        // not a chunk length, so it is part of the body
                        body.append(firstBodyLine + "\r\n");
                    }
                    // read the body chunk by chunk, up to the last chunk or the end of the stream
                    int i = 0;
                    int c;
                    // The loop ends at end of stream or at the last chunk, whose length is 0. With
                    // length left at Integer.MAX_VALUE, the server closing the connection ends it.
                    while (((c = bufferedReader.read()) != -1) && (i++ < length)) {
                        body.append((char) c);
                        if (i == length) {
                            // the chunk is complete: skip its CRLF and read the next chunk's hex length
                            bufferedReader.readLine();
                            length = Integer.parseInt(bufferedReader.readLine().trim(), 16);
                            i = 0;
                        }
                    }
                    bufferedReader.close();
                    sslSocket.close();

                    return (EntityDescriptorImpl) SamlUtilities.unmarshallMessage(new String(body.toString().getBytes(
                            StandardCharsets.ISO_8859_1), Const.utf8Charset));
                }
            }
        } catch (final SamlException e) {
            throw e;
        } catch (final Exception e) {
            throw new SamlException(e.getMessage(), e);
        }
    }

}
