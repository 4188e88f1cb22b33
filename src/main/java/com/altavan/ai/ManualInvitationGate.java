/*
 * Lets each connection invitation from a computer start pairing once. An invitation is keyed by
 * the computer's server id and pin and the invitation's session id, and is remembered until its
 * own expiry. take answers true only the first time an unexpired invitation is presented, so a
 * start request that the computer keeps re-advertising cannot restart pairing after the user
 * cancelled it or it failed. Expired entries are pruned on every take, and clear forgets all of
 * them. The methods are synchronized because the UI thread and the worker both call them.
 */
package com.altavan.ai;

import java.util.HashMap;
import java.util.Map;

final class ManualInvitationGate {
    /**
     * Invitation key to its expiresAt in epoch milliseconds.
     */
    private final Map<String, Long> taken = new HashMap<>();

    /**
     * The startRequested flag is left out of the key, so the copy that handshake registers with the
     * flag set blocks the same invitation when it comes back through acceptIncoming.
     */
    synchronized boolean take(ConnectDiscovery.Candidate candidate, long now) {
        taken.values().removeIf(expiresAt -> expiresAt <= now);
        String key = candidate.serverId + ":" + candidate.pin + ":" + candidate.sessionId;
        if (candidate.expiresAt <= now || taken.containsKey(key)) return false;
        taken.put(key, candidate.expiresAt);
        return true;
    }

    synchronized void clear() { taken.clear(); }
}
