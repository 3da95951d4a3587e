/*
 * Turns an IP entry with an optional /prefix into raw address bytes plus a prefix length, then
 * tests other addresses against it. parse splits at the slash, resolves the host part with
 * InetAddress and defaults the prefix to the full address width. matches resolves the candidate
 * the same way and compares bits up to that prefix.
 */
package com.example.keycloak.x509;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Minimal IP/CIDR matcher.
 * Supports IPv4 and IPv6 literals plus /prefix ranges (e.g. 10.0.0.0/8).
 * Without a slash the entry matches a single host.
 */
final class CidrMatcher {

    private final String original;
    /**
     * 4 bytes for IPv4, 16 for IPv6; bits after prefixBits are kept as given and never compared.
     */
    private final byte[] network;
    private final int prefixBits;

    private CidrMatcher(String original, byte[] network, int prefixBits) {
        this.original = original;
        this.network = network;
        this.prefixBits = prefixBits;
    }

    /** Parse "1.2.3.4", "10.0.0.0/8", "2001:db8::/32", "::1". Hostnames resolved once at config time. */
    static CidrMatcher parse(String cidr) {
        String value = cidr.trim();
        String host;
        int prefix = -1;

        int slash = value.indexOf('/');
        if (slash >= 0) {
            host = value.substring(0, slash);
            // A non-numeric prefix throws NumberFormatException out of parse.
            prefix = Integer.parseInt(value.substring(slash + 1));
        } else {
            host = value;
        }

        byte[] addr = resolveLiteral(host);
        int maxPrefix = addr.length * 8;
        // No slash means the prefix becomes 32 or 128, so only that exact host matches.
        if (prefix < 0) {
            prefix = maxPrefix;
        }
        if (prefix > maxPrefix) {
            throw new IllegalArgumentException("prefix /" + prefix + " too long for " + host);
        }
        return new CidrMatcher(value, addr, prefix);
    }

    boolean matches(String remoteAddr) {
        byte[] candidate;
        try {
            // Any resolution failure yields false instead of an exception.
            candidate = resolveLiteral(stripScopeId(remoteAddr));
        } catch (Exception e) {
            return false;
        }
        if (candidate.length != network.length) {
            return false; // v4 vs v6 never match
        }
        int fullBytes = prefixBits / 8;
        for (int i = 0; i < fullBytes; i++) {
            if (candidate[i] != network[i]) {
                return false;
            }
        }
        int rem = prefixBits % 8;
        if (rem == 0) {
            return true;
        }
        int mask = 0xFF << (8 - rem) & 0xFF;
        return (candidate[fullBytes] & mask) == (network[fullBytes] & mask);
    }

    private static byte[] resolveLiteral(String host) {
        try {
            // IP literals resolve without a DNS lookup for v4/v6 textual forms.
            return InetAddress.getByName(host).getAddress();
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("not an IP literal: " + host, e);
        }
    }

    private static String stripScopeId(String addr) {
        String a = addr.trim();
        // "fe80::1%eth0" -> "fe80::1"
        int pct = a.indexOf('%');
        if (pct >= 0) {
            a = a.substring(0, pct);
        }
        return a;
    }

    @Override
    public String toString() {
        return original;
    }
}
