/*
 * Each test builds a fresh factory from an option map, mocks the session, connection, truststore
 * provider and request around it, and checks the returned chain or null. Cases vary only the peer
 * address, the TLS peer certificate, the truststore and the forwarded headers. They cover which
 * options are read, when a forwarded header wins over the direct certificate or yields to it,
 * chain headers, completion from the truststore, and the accepted header encodings.
 */
package com.example.keycloak.x509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MultivaluedHashMap;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.keycloak.Config;
import org.keycloak.common.ClientConnection;
import org.keycloak.http.HttpRequest;
import org.keycloak.models.KeycloakContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.truststore.TruststoreProvider;

/** The lookup jobs, through the factory as Keycloak joins it: init(scope), create(session), getCertificateChain. */
class HybridX509ClientCertificateLookupTest {

    /**
     * Read once at class load; a missing resource makes pem throw IllegalStateException and fails
     * every test in the class.
     */
    static final String CA = pem("ca"), ALICE = pem("alice"), PROXY = pem("proxy");

    @Test
    void optionsFromScopeDriveTheLookup() throws Exception {
        // a custom header name, enforce, and a CIDR list whose invalid entry is skipped without failing init
        Map<String, String> options = Map.of("ssl-client-cert", "x-client-cert", "trust-mode", "enforce",
                "trusted-proxy-cidrs", "10.0.0.0/x, 10.0.0.0/8");
        assertEquals(cert(ALICE), lookup(options, "10.1.2.3", null, null, Map.of("x-client-cert", ALICE))[0]);
        // Outside the CIDR list, enforce ignores the header and there is no peer certificate to
        // fall back to.
        assertNull(lookup(options, "192.0.2.7", null, null, Map.of("x-client-cert", ALICE)));
        // Once the header is renamed, the default name is not read.
        assertNull(lookup(options, "10.1.2.3", null, null, Map.of("ssl-client-cert", ALICE)));
    }

    @Test
    void headerFromTrustedProxyWithChainHeaders() throws Exception {
        Map<String, String> headers = Map.of("ssl-client-cert", ALICE, "ssl-cert-chain-0", CA);
        X509Certificate[] expected = {cert(ALICE), cert(CA)};
        // as openssl prints it: upper-case hex with colons
        String fingerprint = HexFormat.ofDelimiter(":").withUpperCase()
                .formatHex(MessageDigest.getInstance("SHA-256").digest(cert(PROXY).getEncoded()));
        // Each rule alone should make the peer trusted: its address in the CIDR, its certificate's
        // fingerprint in colon form, or a match among the '|'-separated subject DN alternatives.
        for (Map<String, String> rule : List.of(
                Map.of("trusted-proxy-cidrs", "2001:db8::/32"),
                Map.of("trusted-proxy-cert-sha256", fingerprint),
                Map.of("trusted-proxy-subject-dn", "CN=other|cn=PROXY,o=example"))) {
            // Copied into a HashMap because Map.of results are immutable and putAll would throw on
            // them.
            Map<String, String> options = new HashMap<>(rule);
            options.putAll(Map.of("trust-mode", "enforce", "certificate-chain-length", "3"));
            // The rule's string is the failure message, so a failing run names the rule that
            // broke.
            assertArrayEquals(expected, lookup(options, "2001:db8::5", cert(PROXY), null, headers), rule.toString());
        }
    }

    @Test
    void headerFromUntrustedPeerPerTrustMode() throws Exception {
        Map<String, String> headers = Map.of("ssl-client-cert", ALICE);
        // With no options the header is taken even from a peer outside any trust rule.
        assertEquals(cert(ALICE), lookup(Map.of(), "192.0.2.7", cert(PROXY), null, headers)[0]);
        Map<String, String> enforce = Map.of("trust-mode", "enforce", "trusted-proxy-cidrs", "10.0.0.0/8");
        // Under enforce the untrusted peer's header is dropped and its own TLS certificate is
        // returned.
        assertEquals(cert(PROXY), lookup(enforce, "192.0.2.7", cert(PROXY), null, headers)[0]);
        assertNull(lookup(enforce, "192.0.2.7", null, null, headers));
    }

    @Test
    void directCertificateWithoutHeader() throws Exception {
        // With no header the TLS peer certificate is the result.
        assertEquals(cert(ALICE), lookup(Map.of(), "192.0.2.7", cert(ALICE), null, Map.of())[0]);
        assertNull(lookup(Map.of("direct-cert-enabled", "false"), "192.0.2.7", cert(ALICE), null, Map.of()));
        // a trusted proxy that forwards no user certificate never logs in as itself
        assertNull(lookup(Map.of("trusted-proxy-cidrs", "192.0.2.0/24"), "192.0.2.7", cert(PROXY), null, Map.of()));
    }

    @Test
    void leafOnlyHeaderCompletedFromTruststore() throws Exception {
        // load(null, null) makes an empty in-memory keystore; setCertificateEntry fails on an
        // unloaded one.
        KeyStore truststore = KeyStore.getInstance("PKCS12");
        truststore.load(null, null);
        truststore.setCertificateEntry("proxy", cert(PROXY));
        truststore.setCertificateEntry("ca", cert(CA));
        X509Certificate[] chain = lookup(Map.of(), "192.0.2.7", null, truststore, Map.of("ssl-client-cert", ALICE));
        // Only the leaf is sent; CA is appended from the truststore, while PROXY, also stored, is
        // not in the chain.
        assertArrayEquals(new X509Certificate[] {cert(ALICE), cert(CA)}, chain);
    }

    @Test
    void headerFormsAndMalformedHeader() throws Exception {
        // as nginx escapes it, with line breaks turned into a tab and spaces, and bare base64 DER
        for (String form : List.of(
                URLEncoder.encode(ALICE, StandardCharsets.UTF_8).replace("+", "%20"),
                ALICE.replaceFirst("\n", "\t").replace('\n', ' '),
                ALICE.replaceAll("-----[A-Z ]+-----|\\s", ""))) {
            // URLEncoder writes spaces as '+', so they are re-escaped to %20; decodeToCertificates
            // turns a literal '+' into %2B before URL-decoding so base64 '+' survives.
            assertEquals(cert(ALICE), lookup(Map.of(), "192.0.2.7", null, null, Map.of("ssl-client-cert", form))[0]);
        }
        String two = ALICE + CA;
        // Two concatenated PEM blocks decode into a two-element chain.
        assertEquals(2, lookup(Map.of(), "192.0.2.7", null, null, Map.of("ssl-client-cert", two)).length);
        // garbage falls through to the direct certificate instead of failing the request
        assertEquals(cert(PROXY), lookup(Map.of(), "192.0.2.7", cert(PROXY), null,
                Map.of("ssl-client-cert", "-----BEGIN CERTIFICATE-----not base64!-----END CERTIFICATE-----"))[0]);
        // Valid base64 whose bytes are no certificate also falls back to the peer certificate.
        assertEquals(cert(PROXY), lookup(Map.of(), "192.0.2.7", cert(PROXY), null,
                Map.of("ssl-client-cert", Base64.getEncoder().encodeToString("junk".getBytes())))[0]);
    }

    /**
     * One factory per call keeps options from leaking between cases; address, truststore and peer
     * reach the lookup only through these mocks, and a null peer gives a null client chain.
     */
    static X509Certificate[] lookup(Map<String, String> options, String remoteAddr, X509Certificate peer,
                                    KeyStore truststore, Map<String, String> headers) throws Exception {
        HybridX509ClientCertificateLookupFactory factory = new HybridX509ClientCertificateLookupFactory();
        factory.init(scope(options));

        ClientConnection connection = mock(ClientConnection.class);
        when(connection.getRemoteAddr()).thenReturn(remoteAddr);
        KeycloakContext context = mock(KeycloakContext.class);
        when(context.getConnection()).thenReturn(connection);
        KeycloakSession session = mock(KeycloakSession.class);
        when(session.getContext()).thenReturn(context);
        TruststoreProvider truststoreProvider = mock(TruststoreProvider.class);
        when(truststoreProvider.getTruststore()).thenReturn(truststore);
        when(session.getProvider(TruststoreProvider.class)).thenReturn(truststoreProvider);

        HttpRequest request = mock(HttpRequest.class);
        HttpHeaders httpHeaders = mock(HttpHeaders.class);
        MultivaluedHashMap<String, String> values = new MultivaluedHashMap<>();
        // putSingle stores each header with exactly one value.
        headers.forEach(values::putSingle);
        when(httpHeaders.getRequestHeaders()).thenReturn(values);
        when(request.getHttpHeaders()).thenReturn(httpHeaders);
        when(request.getClientCertificateChain()).thenReturn(peer == null ? null : new X509Certificate[] {peer});
        return factory.create(session).getCertificateChain(request);
    }

    /**
     * Nested scopes and the root all resolve to the same map, and keys not in it read as null, so
     * the factory sees them as unset.
     */
    static Config.Scope scope(Map<String, String> options) {
        return new Config.AbstractScope() {
            @Override public String get(String key) { return options.get(key); }
            @Override public Config.Scope scope(String... path) { return this; }
            @Override public Set<String> getPropertyNames() { return options.keySet(); }
            @Override public Config.Scope root() { return this; }
        };
    }

    static String pem(String name) {
        // Fixtures live under /certs on the test classpath; a null stream fails in readAllBytes
        // and is wrapped below.
        try (InputStream in = HybridX509ClientCertificateLookupTest.class.getResourceAsStream("/certs/" + name + ".pem")) {
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * X509Certificate equality compares encoded forms, so a freshly parsed copy equals what the
     * lookup returns.
     */
    static X509Certificate cert(String pem) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }
}
