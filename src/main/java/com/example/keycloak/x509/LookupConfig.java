/*
 * Reads the provider options once from a Config.Scope, applying defaults, and holds them in final
 * fields that the lookup reads on every request. from builds the object, logs the effective
 * settings, and warns or errors about the combination of trust mode and trust rules. List options
 * are split, trimmed and stripped of empty entries before use.
 */
package com.example.keycloak.x509;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jboss.logging.Logger;
import org.keycloak.Config;

/**
 * Immutable configuration resolved once at factory initialization
 * (keycloak.conf / CLI options). Carries both the legacy header-extraction
 * knobs and the hybrid trust policy.
 */
final class LookupConfig {

    private static final Logger logger = Logger.getLogger(LookupConfig.class);

    enum TrustMode { LOG, ENFORCE }

    // ----- legacy-compatible header extraction -----
    final String sslClientCertHeader;          // default: ssl-client-cert
    final String sslCertChainPrefix;           // default: ssl-cert-chain   (yields ssl-cert-chain-0..N-1)
    /**
     * Number of numbered chain headers the lookup tries, starting at suffix 0; it stops earlier at
     * the first missing or unparsable one.
     */
    final int certificateChainLength;          // default: 1

    // ----- trust policy for "who is allowed to forward a user certificate" -----
    // "log"     = accept any peer (matches legacy nginx-provider behavior) but log loudly for migration
    // "enforce" = only accept headers from peers that satisfy at least one trusted-proxy rule
    final TrustMode trustMode;
    /**
     * Entries pass through CertDecoding.normalizeFingerprint and are matched by exact set
     * membership against CertDecoding.sha256Fingerprint of the peer certificate.
     */
    final Set<String> trustedProxyCertSha256;
    /**
     * Matched case-insensitively against the peer subject in RFC 2253 form; the option is split on
     * '|' because DNs themselves contain commas.
     */
    final Set<String> trustedProxySubjectDns;
    /**
     * Holds only entries that parsed; bad ones are logged and dropped, so this list can be shorter
     * than the option.
     */
    final List<CidrMatcher> trustedProxyCidrs;

    // ----- fallback / chain handling -----
    final boolean headerCertEnabled;
    final boolean directCertEnabled;
    final boolean rebuildChainFromTruststore;
    final int truststoreChainDepth;
    final boolean verbose;

    private LookupConfig(Config.Scope scope) {
        this.sslClientCertHeader = scope.get("ssl-client-cert", "ssl-client-cert");
        this.sslCertChainPrefix = scope.get("ssl-cert-chain-prefix", "ssl-cert-chain");
        this.certificateChainLength = scope.getInt("certificate-chain-length", 1);

        String mode = scope.get("trust-mode", "log");
        // Any value other than "enforce" (case-insensitive), including a typo, selects LOG.
        this.trustMode = "enforce".equalsIgnoreCase(mode) ? TrustMode.ENFORCE : TrustMode.LOG;

        // LinkedHashSet keeps the configured order and drops duplicates.
        this.trustedProxyCertSha256 = splitList(scope.get("trusted-proxy-cert-sha256"), ",")
                .stream().map(CertDecoding::normalizeFingerprint)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        this.trustedProxySubjectDns = new LinkedHashSet<>(
                splitList(scope.get("trusted-proxy-subject-dn"), "\\|"));
        List<CidrMatcher> cidrs = new ArrayList<>();
        for (String cidr : splitList(scope.get("trusted-proxy-cidrs"), ",")) {
            try {
                cidrs.add(CidrMatcher.parse(cidr));
            } catch (Exception e) {
                logger.errorf("x509-hybrid: invalid trusted-proxy-cidrs entry '%s' ignored: %s",
                        cidr, e.getMessage());
            }
        }
        this.trustedProxyCidrs = cidrs;

        this.headerCertEnabled = scope.getBoolean("header-cert-enabled", true);
        this.directCertEnabled = scope.getBoolean("direct-cert-enabled", true);
        this.rebuildChainFromTruststore = scope.getBoolean("rebuild-chain-from-truststore", true);
        // Upper bound on issuers appended when rebuilding a single forwarded leaf; with 4, the
        // rebuilt chain has at most 5 certificates.
        this.truststoreChainDepth = scope.getInt("truststore-chain-depth", 4);
        this.verbose = scope.getBoolean("verbose", true);
    }

    static LookupConfig from(Config.Scope scope) {
        LookupConfig cfg = new LookupConfig(scope);
        logger.infof("x509-hybrid: initialized. trust-mode=%s header=%s chain-prefix=%s chain-length=%d "
                        + "trusted-fingerprints=%d trusted-dns=%d trusted-cidrs=%s "
                        + "header-cert-enabled=%s direct-cert-enabled=%s rebuild-chain=%s verbose=%s",
                cfg.trustMode, cfg.sslClientCertHeader, cfg.sslCertChainPrefix,
                cfg.certificateChainLength,
                cfg.trustedProxyCertSha256.size(), cfg.trustedProxySubjectDns.size(),
                cfg.trustedProxyCidrs,
                cfg.headerCertEnabled, cfg.directCertEnabled,
                cfg.rebuildChainFromTruststore, cfg.verbose);

        // These three lists are the only rules evaluateProxyTrust checks, so with all empty no
        // peer is ever trusted. The branches below only choose which message to log, and the
        // config is returned either way.
        boolean noTrustRules = cfg.trustedProxyCertSha256.isEmpty()
                && cfg.trustedProxySubjectDns.isEmpty()
                && cfg.trustedProxyCidrs.isEmpty();
        if (noTrustRules && cfg.trustMode == TrustMode.ENFORCE) {
            logger.error("x509-hybrid: trust-mode=enforce with NO trusted proxy rules configured - "
                    + "ALL cert headers will be ignored and header-based (F5) logins WILL FAIL. "
                    + "Configure trusted-proxy-cert-sha256 / trusted-proxy-subject-dn / trusted-proxy-cidrs.");
        } else if (noTrustRules) {
            logger.warn("x509-hybrid: running in trust-mode=log with no trusted proxy rules: cert headers "
                    + "are accepted from ANY peer (matches legacy nginx-provider behavior, vulnerable to "
                    + "header forgery once non-F5 traffic can reach this listener). Watch the logs for peer "
                    + "fingerprints/IPs, configure trust rules, then switch to trust-mode=enforce.");
        } else if (cfg.trustMode == TrustMode.LOG) {
            logger.warn("x509-hybrid: trust rules configured but trust-mode=log - forged headers are still "
                    + "honored (with warnings). Switch to trust-mode=enforce once the warnings are clean.");
        }
        return cfg;
    }

    /**
     * Splits on a regex, so "|" must be passed escaped. Blank input gives an empty immutable list,
     * and " a, ,b " yields [a, b].
     */
    private static List<String> splitList(String value, String separatorRegex) {
        if (value == null || value.isBlank()) {
            return List.of();
        }
        return Arrays.stream(value.split(separatorRegex))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }

}
