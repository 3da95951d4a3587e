package com.example.keycloak.x509;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes certificates forwarded in proxy headers and computes fingerprints.
 * Accepts PEM (also URL-encoded, as nginx $ssl_client_escaped_cert, or with line
 * breaks turned into spaces/tabs) and bare base64 DER; a value may hold several certificates.
 */
final class CertDecoding {

    private static final Pattern PEM_BLOCK = Pattern.compile(
            "-----BEGIN CERTIFICATE-----(.*?)-----END CERTIFICATE-----", Pattern.DOTALL);

    private CertDecoding() {
    }

    /** All certificates in a header value, in order; the list is mutable. Throws on anything else. */
    static List<X509Certificate> decodeToCertificates(String headerValue) throws Exception {
        String value = headerValue.trim();
        if (value.indexOf('%') >= 0) {
            // '+' is a base64 character here, not an encoded space
            value = URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
        }
        ByteArrayOutputStream der = new ByteArrayOutputStream();
        Matcher pem = PEM_BLOCK.matcher(value);
        boolean armoured = false;
        while (pem.find()) {
            armoured = true;
            der.writeBytes(base64(pem.group(1)));
        }
        if (!armoured) {
            der.writeBytes(base64(value));
        }
        List<X509Certificate> certs = new ArrayList<>();
        for (Certificate c : CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(der.toByteArray()))) {
            certs.add((X509Certificate) c);
        }
        if (certs.isEmpty()) {
            throw new CertificateException("no certificate in header value");
        }
        return certs;
    }

    private static byte[] base64(String text) {
        return Base64.getDecoder().decode(text.replaceAll("\\s+", ""));
    }

    /** SHA-256 over the DER encoding, in {@link #normalizeFingerprint} form; null if it cannot be computed. */
    static String sha256Fingerprint(X509Certificate cert) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
            return HexFormat.of().withUpperCase().formatHex(digest);
        } catch (Exception e) {
            return null;
        }
    }

    /** Upper-case hex without separators: "AB:CD:..." (as openssl prints it) and "abcd..." compare equal. */
    static String normalizeFingerprint(String value) {
        return value.replaceAll("[:\\s]", "").toUpperCase(Locale.ROOT);
    }

    /** At most {@code max} characters of the value, for log lines. */
    static String safePrefix(String value, int max) {
        return value.length() <= max ? value : value.substring(0, max);
    }
}
