package com.altavan.ai;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ManualInvitationGateTest {
  static ConnectDiscovery.Candidate invitation(String sessionId, long expiresAt, boolean startRequested) {
    return new ConnectDiscovery.Candidate("10.0.0.2", "0f8fad5b-d9cb-469f-a165-70867728950e", "ab".repeat(32),
        "Kitchen PC", sessionId, expiresAt, startRequested);
  }

  @Test public void eachInvitationStartsPairingOnceUntilItExpires() {
    ManualInvitationGate gate = new ManualInvitationGate();
    String first = "11111111-1111-4111-8111-111111111111", second = "22222222-2222-4222-8222-222222222222";
    // handshake registers its copy with startRequested set; the re-advertised invitation is then
    // refused, while another session passes.
    assertTrue(gate.take(invitation(first, 2_000, true), 1_000));
    assertFalse(gate.take(invitation(first, 2_000, false), 1_500));
    assertTrue(gate.take(invitation(second, 2_000, false), 1_500));
    // Expired invitations are refused, and the entry is pruned, so a renewed invitation with the
    // same session passes.
    assertFalse(gate.take(invitation(first, 2_000, false), 2_000));
    assertTrue(gate.take(invitation(first, 5_000, false), 2_000));
    assertFalse(gate.take(invitation(first, 5_000, false), 3_000));
    // A new kitchen device clears the gate.
    gate.clear();
    assertTrue(gate.take(invitation(first, 5_000, false), 3_000));
  }
}
