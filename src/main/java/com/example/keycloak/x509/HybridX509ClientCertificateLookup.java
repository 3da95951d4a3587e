package com.example.keycloak.x509;

import jakarta.ws.rs.core.HttpHeaders;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.jboss.logging.Logger;
import org.keycloak.common.ClientConnection;
import org.keycloak.http.HttpRequest;
import org.keycloak.models.KeycloakSession;
import org.keycloak.services.x509.X509ClientCertificateLookup;
import org.keycloak.truststore.TruststoreProvider;

/**
 * Resolves the end-user client certificate for certificate login using the
 * safest available source, in this order:
 *
 * <ol>
 *   <li>If the direct TLS peer is a TRUSTED proxy (F5) and it forwarded a user
 *       certificate header -> use the FORWARDED user certificate.</li>
 *   <li>Else if a TLS client certificate was presented directly and
 *       direct-cert support is enabled -> use the DIRECT peer certificate.</li>
 *   <li>Else no certificate (cert auth simply does not apply to this request).</li>
 * </ol>
 *
 * A forwarded header from an UNTRUSTED peer is treated as forgery and ignored
 * in enforce mode; in log mode it is honored with a warning.
 */
public class HybridX509ClientCertificateLookup implements X509ClientCertificateLookup {

    private static final Logger logger = Logger.getLogger(HybridX509ClientCertificateLookup.class);

    private final KeycloakSession session;
    private final LookupConfig cfg;

    public HybridX509ClientCertificateLookup(KeycloakSession session, LookupConfig cfg) {
        this.session = session;
        this.cfg = cfg;
    }

    @Override
    public X509Certificate[] getCertificateChain(HttpRequest request) throws GeneralSecurityException {
        X509Certificate[] peerChain = peerChain(request);
        String remoteAddr = remoteAddr();
        TrustResult trust = evaluateProxyTrust(peerChain, remoteAddr);

        if (cfg.verbose) {
            logger.infof("x509-hybrid: remoteAddr=%s peer=%s trust=%s",
                    remoteAddr, describePeer(peerChain), trust);
        }

        List<X509Certificate> headerChain = cfg.headerCertEnabled
                ? extractFromHeaders(request.getHttpHeaders()) : null;

        if (headerChain != null && !headerChain.isEmpty()) {
            if (trust.trusted()) {
                if (cfg.verbose) {
                    logger.infof("x509-hybrid: using HEADER cert from trusted proxy (%s): subject=%s",
                            trust.reason(), headerChain.get(0).getSubjectX500Principal());
                }
                return toChainArray(maybeRebuildChain(headerChain));
            }
            // Untrusted peer with a cert-shaped header: forgery candidate.
            if (cfg.trustMode == LookupConfig.TrustMode.LOG) {
                // Permissive legacy behavior (matches the old nginx-based provider):
                // honor the header, but warn loudly with everything needed to enable
                // trust later: peer IP and cert fingerprint.
                logger.warnf("x509-hybrid: honoring cert header from UNTRUSTED peer " +
                                "remoteAddr=%s peer=%s (trust-mode=log). This request would be REJECTED " +
                                "in enforce mode. If this peer is your F5, add its cert fingerprint or " +
                                "source CIDR to the trusted-proxy config.",
                        remoteAddr, describePeer(peerChain));
                return toChainArray(maybeRebuildChain(headerChain));
            }
            logger.warnf("x509-hybrid: IGNORED cert header from untrusted peer " +
                            "remoteAddr=%s peer=%s (trust-mode=enforce). Possible header forgery, " +
                            "or the F5 trust config is missing/stale.",
                    remoteAddr, describePeer(peerChain));
            // fall through to direct-cert mode
        }

        // If the header peer WAS trusted, but the forwarding logic didn't emit a
        // cert header for this user, do NOT fall back to the F5's own TLS cert.
        // That would silently associate every F5 login with the F5 certificate.
        if (trust.trusted()) {
            if (cfg.verbose) {
                logger.infof("x509-hybrid: trusted proxy connection without usable cert header -> no user certificate");
            }
            return null;
        }

        if (cfg.directCertEnabled && peerChain != null && peerChain.length > 0) {
            if (cfg.verbose) {
                logger.infof("x509-hybrid: using DIRECT TLS peer cert: remoteAddr=%s subject=%s",
                        remoteAddr, peerChain[0].getSubjectX500Principal());
            }
            return peerChain;
        }

        if (cfg.verbose) {
            logger.infof("x509-hybrid: no certificate found (no header, no TLS peer cert)");
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Trust evaluation
    // ------------------------------------------------------------------

    record TrustResult(boolean trusted, String reason) {
        @Override
        public String toString() {
            return trusted ? "TRUSTED(" + reason + ")" : "untrusted";
        }
    }

    private TrustResult evaluateProxyTrust(X509Certificate[] peerChain, String remoteAddr) {
        // Fingerprint and DN match require a presented TLS peer certificate.
        // Source IP CIDR matching does not.
        if (peerChain != null && peerChain.length > 0) {
            X509Certificate peer = peerChain[0];

            if (!cfg.trustedProxyCertSha256.isEmpty()) {
                String fp = CertDecoding.sha256Fingerprint(peer);
                if (fp != null && cfg.trustedProxyCertSha256.contains(fp)) {
                    return new TrustResult(true, "cert-fingerprint");
                }
            }
            if (!cfg.trustedProxySubjectDns.isEmpty()) {
                String dn = peer.getSubjectX500Principal().getName("RFC2253");
                for (String allowed : cfg.trustedProxySubjectDns) {
                    if (dn.equalsIgnoreCase(allowed)) {
                        return new TrustResult(true, "cert-subject-dn");
                    }
                }
            }
        }
        if (remoteAddr != null && !cfg.trustedProxyCidrs.isEmpty()) {
            for (CidrMatcher cidr : cfg.trustedProxyCidrs) {
                if (cidr.matches(remoteAddr)) {
                    return new TrustResult(true, "source-ip " + cidr);
                }
            }
        }
        return new TrustResult(false, null);
    }

    // ------------------------------------------------------------------
    // Header / chain parsing
    // ------------------------------------------------------------------

    private List<X509Certificate> extractFromHeaders(HttpHeaders headers) {
        String leafHeader = firstHeader(headers, cfg.sslClientCertHeader);
        if (leafHeader == null || leafHeader.isBlank() || "(null)".equals(leafHeader.trim())) {
            return null;
        }
        List<X509Certificate> chain;
        try {
            chain = CertDecoding.decodeToCertificates(leafHeader);
        } catch (Exception e) {
            logger.warnf("x509-hybrid: failed to parse cert header '%s' (length=%d, starts with '%s...'): %s",
                    cfg.sslClientCertHeader, leafHeader.length(),
                    CertDecoding.safePrefix(leafHeader, 30), e.getMessage());
            return null;
        }
        // Walk the numbered chain headers (e.g. ssl-cert-chain-0..N-1) if present.
        for (int i = 0; i < cfg.certificateChainLength; i++) {
            String name = cfg.sslCertChainPrefix + "-" + i;
            String raw = firstHeader(headers, name);
            if (raw == null || raw.isBlank() || "(null)".equals(raw.trim())) {
                break;
            }
            try {
                chain.addAll(CertDecoding.decodeToCertificates(raw));
            } catch (Exception e) {
                logger.warnf("x509-hybrid: failed to parse chain header '%s-%d': %s",
                        cfg.sslCertChainPrefix, i, e.getMessage());
                break;
            }
        }
        return chain;
    }

    private static String firstHeader(HttpHeaders headers, String name) {
        return headers == null ? null : headers.getRequestHeaders().getFirst(name);
    }

    /**
     * When only the leaf is forwarded, the truststore is used to complete the chain
     * up to a trusted root. Rebuild is best-effort: it only links issuers that are
     * present in the truststore.
     */
    private List<X509Certificate> maybeRebuildChain(List<X509Certificate> chain) {
        if (!cfg.rebuildChainFromTruststore || chain.size() != 1) {
            return chain;
        }
        try {
            TruststoreProvider trustStoreProvider = session.getProvider(TruststoreProvider.class);
            KeyStore trustStore = trustStoreProvider == null ? null : trustStoreProvider.getTruststore();
            if (trustStore == null) {
                logger.debug("x509-hybrid: no truststore available; passing leaf cert only");
                return chain;
            }
            List<X509Certificate> trusted = truststoreCertificates(trustStore);
            List<X509Certificate> rebuilt = new ArrayList<>(chain);
            X509Certificate current = chain.get(0);
            for (int depth = 0; depth < cfg.truststoreChainDepth && !isSelfSigned(current); depth++) {
                X509Certificate issuer = findIssuer(current, trusted);
                if (issuer == null) {
                    break;
                }
                rebuilt.add(issuer);
                current = issuer;
            }
            if (cfg.verbose && rebuilt.size() > 1) {
                logger.infof("x509-hybrid: rebuilt chain from truststore, length=%d", rebuilt.size());
            }
            return rebuilt;
        } catch (Exception e) {
            logger.debugf("x509-hybrid: chain rebuild failed, passing leaf only: %s", e.getMessage());
            return chain;
        }
    }

    private static List<X509Certificate> truststoreCertificates(KeyStore ks) throws Exception {
        List<X509Certificate> list = new ArrayList<>();
        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            Certificate c = ks.getCertificate(aliases.nextElement());
            if (c instanceof X509Certificate x509) {
                list.add(x509);
            }
        }
        return list;
    }

    private static X509Certificate findIssuer(X509Certificate cert, List<X509Certificate> candidates) {
        for (X509Certificate candidate : candidates) {
            if (cert.getIssuerX500Principal().equals(candidate.getSubjectX500Principal())) {
                try {
                    cert.verify(candidate.getPublicKey());
                    return candidate;
                } catch (Exception ignored) { }
            }
        }
        return null;
    }

    private static boolean isSelfSigned(X509Certificate cert) {
        if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
            return false;
        }
        try {
            cert.verify(cert.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ------------------------------------------------------------------
    // Request accessors
    // ------------------------------------------------------------------

    private X509Certificate[] peerChain(HttpRequest request) {
        try {
            return request.getClientCertificateChain();
        } catch (Exception e) {
            logger.debugf("x509-hybrid: could not read TLS peer chain: %s", e.getMessage());
            return null;
        }
    }

    private String remoteAddr() {
        try {
            ClientConnection conn = session.getContext().getConnection();
            return conn == null ? null : conn.getRemoteAddr();
        } catch (Exception e) {
            return null;
        }
    }

    private static String describePeer(X509Certificate[] peerChain) {
        if (peerChain == null || peerChain.length == 0) {
            return "no-tls-client-cert";
        }
        X509Certificate peer = peerChain[0];
        return "subject=[" + peer.getSubjectX500Principal() + "] sha256=" + CertDecoding.sha256Fingerprint(peer);
    }

    private static X509Certificate[] toChainArray(List<X509Certificate> chain) {
        return chain.toArray(new X509Certificate[0]);
    }

    @Override
    public void close() {
        // nothing to release
    }
}
