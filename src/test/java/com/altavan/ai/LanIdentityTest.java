/*
 * Checks three string validators on LanIdentity against accepted and refused samples: lower-case
 * hyphenated UUIDs, 32-byte tokens in URL-safe Base64 without padding, and private IPv4 dotted
 * quads. Each refused sample is passed as the assertion message, so a failure names the input that
 * slipped through.
 */
package com.altavan.ai;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.UUID;
import org.junit.Test;

public class LanIdentityTest {
  /**
   * Upper case, no hyphens, braces, a trailing space and a non-hex character are all refused, so
   * only the exact 36-character lower-case form passes.
   */
  @Test public void uuidIsTheCanonicalLowerCaseForm() {
    assertTrue(LanIdentity.uuid(UUID.randomUUID().toString()));
    assertTrue(LanIdentity.uuid("0f8fad5b-d9cb-469f-a165-70867728950e"));
    for (String bad : new String[] {null, "", "0F8FAD5B-D9CB-469F-A165-70867728950E", "0f8fad5bd9cb469fa16570867728950e",
        "{0f8fad5b-d9cb-469f-a165-70867728950e}", "0f8fad5b-d9cb-469f-a165-70867728950e ", "0f8fad5b-d9cb-469f-a165-7086772895g0"})
      assertFalse(bad, LanIdentity.uuid(bad));
  }

  @Test public void tokenIsThirtyTwoBytesOfCanonicalBase64Url() {
    String token = UserAiData.b64(new byte[32], true);
    assertTrue(LanIdentity.token(token));
    // Swapping the first two characters for '_' and '-' shows that the URL-safe alphabet is
    // accepted. Ending in 'A' keeps the final character's spare bits at zero.
    assertTrue(LanIdentity.token("_-" + token.substring(2, 42) + "A"));
    // 43 characters hold 258 bits, so the last one may only carry zero low bits.
    for (String bad : new String[] {null, "", token.substring(1), token + "A", token.substring(0, 42) + "B",
        token.substring(0, 42) + "+", token.substring(0, 41) + "A=", token.substring(0, 42) + "\n"})
      assertFalse(bad, LanIdentity.token(bad));
  }

  /**
   * The accepted samples sit at the edges of 10/8, 172.16/12 and 192.168/16. The refusals include
   * the ranges just outside those blocks, leading zeros, CIDR and IPv6-mapped forms.
   */
  @Test public void privateIpv4IsAHomeNetworkDottedQuad() {
    for (String good : new String[] {"10.0.0.1", "10.255.255.255", "172.16.0.1", "172.31.255.254", "192.168.1.20"})
      assertTrue(good, LanIdentity.privateIpv4(good));
    for (String bad : new String[] {null, "", "127.0.0.1", "8.8.8.8", "172.15.0.1", "172.32.0.1", "192.169.0.1",
        "169.254.1.1", "10.0.0.256", "010.0.0.1", "10.0.0", "10.0.0.1.2", "10.0.0.1 ", "+10.0.0.1", "::ffff:10.0.0.1",
        "router.local", "10.0.0.1/24", "10.00.0.1"})
      assertFalse(bad, LanIdentity.privateIpv4(bad));
  }
}
