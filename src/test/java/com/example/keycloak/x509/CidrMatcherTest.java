/*
 * Checks CidrMatcher.parse and matches at prefix edges: just inside and outside an IPv4 /12 and an
 * IPv6 /33, a bare address as one host, /0 matching only its own address family, a zone suffix on
 * a link-local address, and an IPv4 prefix over 32 rejected.
 */
package com.example.keycloak.x509;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CidrMatcherTest {

    @Test
    void ipv4PrefixBoundaries() {
        CidrMatcher net = CidrMatcher.parse("172.16.0.0/12");
        assertTrue(net.matches("172.16.0.1"));
        assertTrue(net.matches("172.31.255.255"));
        // A /12 keeps the top four bits of the second octet, so 16 to 31 match and 32 is the first
        // outside.
        assertFalse(net.matches("172.32.0.0"));
        assertFalse(net.matches("172.15.255.255"));
        CidrMatcher host = CidrMatcher.parse("192.0.2.7");
        assertTrue(host.matches("192.0.2.7"));
        assertFalse(host.matches("192.0.2.8"));
        assertTrue(CidrMatcher.parse("0.0.0.0/0").matches("198.51.100.1"));
    }

    @Test
    void ipv6PrefixFamilyAndScope() {
        CidrMatcher net = CidrMatcher.parse("2001:db8::/33");
        // The /33 bit is the top bit of the third group: clear in 7fff, set in 8000.
        assertTrue(net.matches("2001:db8:7fff::1"));
        assertFalse(net.matches("2001:db8:8000::1"));
        assertFalse(CidrMatcher.parse("0.0.0.0/0").matches("::1"));
        assertFalse(CidrMatcher.parse("::/0").matches("127.0.0.1"));
        assertTrue(CidrMatcher.parse("fe80::/64").matches("fe80::1%eth0"));
        assertThrows(IllegalArgumentException.class, () -> CidrMatcher.parse("10.0.0.0/33"));
    }
}
