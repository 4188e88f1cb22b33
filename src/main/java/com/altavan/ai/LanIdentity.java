/*
 * Checks the identifiers and addresses that pairing, discovery and saved connections carry:
 * canonical lower-case UUIDs, 32-byte base64url tokens and private home-network IPv4 addresses.
 * Each check is a plain predicate that answers false for null or malformed input and never throws;
 * addresses are read as text only, so no name is ever looked up.
 */
package com.altavan.ai;

final class LanIdentity {
    /**
     * Only the 8-4-4-4-12 lower-case form that UUID.toString() prints passes, because ids are
     * compared as strings and the household route accepts only [0-9a-f-].
     */
    static boolean uuid(String value) {
        return value != null && value.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    }

    /**
     * The token travels raw in the X-Altavan-Lan-Token header, so it must be exactly the 43
     * canonical base64url characters of 32 bytes, the form ConnectCrypto.decode accepts.
     */
    static boolean token(String value) {
        try { ConnectCrypto.decode(value, 32); return true; }
        catch (IllegalArgumentException invalid) { return false; }
    }

    /**
     * Accepts a dotted quad in the form InetAddress.getHostAddress prints (no leading zeros, no
     * spaces) inside 10/8, 172.16/12 or 192.168/16. Addresses are compared as strings and pasted
     * into URLs, so "010.0.0.1" is refused rather than read as another spelling.
     */
    static boolean privateIpv4(String value) {
        if (value == null || !value.matches("((0|[1-9][0-9]{0,2})\\.){3}(0|[1-9][0-9]{0,2})")) return false;
        String[] parts = value.split("\\.");
        int[] octets = new int[4];
        for (int index = 0; index < 4; index++) {
            octets[index] = Integer.parseInt(parts[index]);
            if (octets[index] > 255) return false;
        }
        return octets[0] == 10 || octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31
                || octets[0] == 192 && octets[1] == 168;
    }

    private LanIdentity() { }
}
