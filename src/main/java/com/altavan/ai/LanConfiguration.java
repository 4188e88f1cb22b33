/*
 * Holds one validated connection to a Windows host. It is either a short-lived bootstrap code
 * scanned as a URI or a saved device pairing, and it produces updated copies as a pairing moves
 * forward. Every instance comes from the private constructor, which checks the whole JSON shape
 * and throws IllegalArgumentException with a user-facing message at the first mismatch. scan
 * builds the bootstrap form and paired turns the server's pair response into a saved form. Each
 * derivation method serializes with json(), edits one key and rebuilds through saved(), so every
 * copy is revalidated and instances stay immutable.
 */
package com.altavan.ai;

import android.util.Base64;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class LanConfiguration {
    /**
     * Every code and saved configuration must carry exactly this port, and json() always writes it
     * back.
     */
    static final int PORT = 33553;
    final String serverId;
    final List<String> addresses;
    final String pin;
    /**
     * Holds the pairToken for a bootstrap code or the deviceToken for a saved pairing; json()
     * writes it back under the same key it was read from.
     */
    final String credential;
    /**
     * Null for bootstrap codes, which have no device yet.
     */
    final String deviceId;
    /**
     * Only bootstrap codes have an expiry; saved pairings hold 0 and json() never writes the key
     * for them.
     */
    final long expiresAt;
    final boolean bootstrap;
    final String clientKeyFingerprint;
    final String sessionId;
    final String sessionHash;
    final String androidBrowserDeviceId;
    final String requestId;
    /**
     * Either "pending" or "active"; configurations without clientKeyFingerprint always get
     * "active", so pending() is false for them.
     */
    final String state;
    final long pendingExpiresAt;
    final String householdId;
    final String commitId;
    final String originalHouseholdId;

    /**
     * bootstrap is true only when called from scan; saved pairings pass false. The buildId is not
     * stored, and json() writes the current expected build in its place.
     */
    private LanConfiguration(JSONObject value, boolean bootstrap) throws Exception {
        String buildId = value.getString("buildId");
        // Because && binds tighter than ||, only a bootstrap code must match this app's expected
        // build. A saved pairing only needs a non-empty build of at most 256 characters.
        if (value.getInt("v") != 1 || value.getInt("port") != PORT || buildId.isEmpty()
                || buildId.length() > 256 || bootstrap
                && !NativeContentStore.expectedBuild().equals(buildId)) {
            throw new IllegalArgumentException(
                    "Use the matching Windows Altavan AI connection code."
            );
        }
        this.bootstrap = bootstrap;
        serverId = value.getString("serverId");
        pin = value.getString("pin");
        credential = value.getString(bootstrap ? "pairToken" : "deviceToken");
        deviceId = bootstrap ? null : value.getString("deviceId");
        expiresAt = bootstrap ? value.getLong("expiresAt") : 0L;
        clientKeyFingerprint = value.has("clientKeyFingerprint")
                ? value.getString("clientKeyFingerprint") : null;
        // A fingerprint selects the extended layout. A bootstrap code may never carry it, and the
        // layout must declare connectionVersion 2.
        if (clientKeyFingerprint != null) {
            if (bootstrap || value.getInt("connectionVersion") != 2
                    || !ConnectCrypto.validHash(clientKeyFingerprint)) {
                throw new IllegalArgumentException("Invalid saved phone identity.");
            }
            sessionId = value.getString("sessionId");
            sessionHash = value.getString("sessionHash");
            androidBrowserDeviceId = value.getString("androidBrowserDeviceId");
            requestId = value.getString("requestId");
            state = value.getString("state");
            pendingExpiresAt = value.getLong("pendingExpiresAt");
            // The household and commit ids are optional because offered and committing fill them
            // in later; when present, they must still pass the format checks below.
            householdId = value.has("householdId")
                    ? value.getString("householdId") : null;
            commitId = value.has("commitId") ? value.getString("commitId") : null;
            originalHouseholdId = value.has("originalHouseholdId")
                    ? value.getString("originalHouseholdId") : null;
            if (!LanIdentity.uuid(sessionId) || !LanIdentity.uuid(requestId)
                    || !ConnectCrypto.validHash(sessionHash)
                    || !ConnectCrypto.validId(androidBrowserDeviceId)
                    || !(state.equals("pending") || state.equals("active"))
                    || pendingExpiresAt <= 0
                    || householdId != null && !ConnectCrypto.validId(householdId)
                    || originalHouseholdId != null
                    && !ConnectCrypto.validId(originalHouseholdId)
                    || commitId != null && !LanIdentity.uuid(commitId)) {
                throw new IllegalArgumentException("Invalid saved automatic connection.");
            }
            // The decoded value is discarded, so this call only checks the credential through any
            // exception it throws.
            ConnectCrypto.decode(credential, 32);
        } else {
            sessionId = null;
            sessionHash = null;
            androidBrowserDeviceId = null;
            requestId = null;
            // Plain pairings have no pending phase, so they read as already active.
            state = "active";
            pendingExpiresAt = 0;
            householdId = null;
            commitId = null;
            originalHouseholdId = null;
        }
        // The pin must be exactly 64 lowercase hex characters; uppercase is rejected.
        if (!LanIdentity.uuid(serverId) || !pin.matches("[0-9a-f]{64}")
                || !LanIdentity.token(credential)
                || (!bootstrap && !LanIdentity.uuid(deviceId))) {
            throw new IllegalArgumentException(
                    "This is not a valid Altavan AI connection code."
            );
        }

        // Accepts 1 to 16 addresses, each a private IPv4 address by LanIdentity.privateIpv4 and
        // none repeated. Order is kept, and paired and at rely on that to put the preferred
        // address first.
        JSONArray source = value.getJSONArray("addresses");
        if (source.length() < 1 || source.length() > 16) {
            throw new IllegalArgumentException(
                    "The connection code needs a home network address."
            );
        }
        List<String> parsed = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) {
            String address = source.getString(i);
            if (!LanIdentity.privateIpv4(address) || parsed.contains(address)) {
                throw new IllegalArgumentException(
                        "Only private home network addresses are allowed."
                );
            }
            parsed.add(address);
        }
        addresses = Collections.unmodifiableList(parsed);
    }

    static LanConfiguration scan(String payload, long now) throws Exception {
        if (payload == null || payload.length() > 8192) {
            throw new IllegalArgumentException(
                    "Scan the connection code shown in Windows Altavan AI."
            );
        }
        URI uri = new URI(payload);
        if (!"altavan-ai".equals(uri.getScheme()) || !"connect".equals(uri.getHost())
                || uri.getRawUserInfo() != null || uri.getPort() != -1
                || uri.getFragment() != null
                || uri.getPath() != null && !uri.getPath().isEmpty()
                || uri.getRawQuery() == null
                || !uri.getRawQuery().matches("data=[A-Za-z0-9_-]{1,7000}")) {
            throw new IllegalArgumentException(
                    "Scan the connection code shown in Windows Altavan AI."
            );
        }
        // substring(5) drops the "data=" prefix that the regex above guarantees.
        byte[] raw = Base64.decode(uri.getRawQuery().substring(5), Base64.URL_SAFE
                | Base64.NO_PADDING | Base64.NO_WRAP);
        LanConfiguration result = new LanConfiguration(
                new JSONObject(new String(raw, StandardCharsets.UTF_8)), true
        );
        if (result.expiresAt <= now || result.expiresAt > now + 31 * 60_000L) {
            throw new IllegalArgumentException(
                    "This connection code expired. Create a new one on Windows."
            );
        }
        return result;
    }

    /**
     * Builds a non-bootstrap configuration for stored JSON and for every derived copy; it does not
     * compare buildId with the expected build.
     */
    static LanConfiguration saved(JSONObject value) throws Exception {
        return new LanConfiguration(value, false);
    }

    /**
     * Accepts the pair response only if it has this app's build and the same serverId and pin as
     * the scanned code. The caller's response object is modified: its addresses are rewritten with
     * usedAddress first and the others in their old order, then parsed again so the new list is
     * validated. Example: [B, A, C] with usedAddress A becomes [A, B, C].
     */
    static LanConfiguration paired(
            JSONObject pairResponse, LanConfiguration code, String usedAddress
    ) throws Exception {
        LanConfiguration paired = saved(pairResponse);
        if (!NativeContentStore.expectedBuild().equals(pairResponse.getString("buildId"))
                || !paired.serverId.equals(code.serverId)
                || !paired.pin.equals(code.pin)) {
            throw new IllegalArgumentException(
                    "The Windows identity changed. The phone was not connected."
            );
        }
        JSONArray ordered = new JSONArray();
        ordered.put(usedAddress);
        for (String address : paired.addresses) {
            if (!address.equals(usedAddress)) ordered.put(address);
        }
        pairResponse.put("addresses", ordered);
        return saved(pairResponse);
    }

    /**
     * Writes the layout the constructor reads, so saved(json()) rebuilds the same configuration,
     * except that buildId is always the current expected build.
     */
    JSONObject json() throws Exception {
        JSONObject result = new JSONObject();
        result.put("v", 1);
        result.put("serverId", serverId);
        result.put("addresses", new JSONArray(addresses));
        result.put("port", PORT);
        result.put("pin", pin);
        result.put("buildId", NativeContentStore.expectedBuild());
        result.put(bootstrap ? "pairToken" : "deviceToken", credential);
        if (bootstrap) result.put("expiresAt", expiresAt);
        else result.put("deviceId", deviceId);
        // Extended fields are written only when a fingerprint exists, so the constructor takes the
        // same branch when it reads them back.
        if (clientKeyFingerprint != null) {
            result.put("connectionVersion", 2);
            result.put("clientKeyFingerprint", clientKeyFingerprint);
            result.put("sessionId", sessionId);
            result.put("sessionHash", sessionHash);
            result.put("androidBrowserDeviceId", androidBrowserDeviceId);
            result.put("requestId", requestId);
            result.put("state", state);
            result.put("pendingExpiresAt", pendingExpiresAt);
            if (householdId != null) result.put("householdId", householdId);
            if (commitId != null) result.put("commitId", commitId);
            if (originalHouseholdId != null) {
                result.put("originalHouseholdId", originalHouseholdId);
            }
        }
        return result;
    }

    boolean pending() {
        return "pending".equals(state);
    }

    /**
     * Records the household held before switching; null leaves the configuration as it was, apart
     * from revalidation. The field is read back only when clientKeyFingerprint is set.
     */
    LanConfiguration originalHousehold(String householdId) throws Exception {
        JSONObject value = json();
        if (householdId != null) {
            if (!ConnectCrypto.validId(householdId)) throw new IllegalArgumentException();
            value.put("originalHouseholdId", householdId);
        }
        return saved(value);
    }

    /**
     * The household may be set once and then only repeated with the same id; offering a different
     * one throws.
     */
    LanConfiguration offered(String nextHouseholdId) throws Exception {
        if (!ConnectCrypto.validId(nextHouseholdId)
                || householdId != null && !householdId.equals(nextHouseholdId)) {
            throw new IllegalArgumentException("The offered household changed.");
        }
        JSONObject value = json();
        value.put("householdId", nextHouseholdId);
        return saved(value);
    }

    /**
     * Allowed only while pending. The household and commit id may be set once and then re-sent
     * unchanged, so repeating the call with the same pair gives the same configuration, while any
     * change throws.
     */
    LanConfiguration committing(String nextHouseholdId, String nextCommitId) throws Exception {
        if (!pending() || !ConnectCrypto.validId(nextHouseholdId)
                || !LanIdentity.uuid(nextCommitId)
                || householdId != null && !householdId.equals(nextHouseholdId)
                || commitId != null && !commitId.equals(nextCommitId)) {
            throw new IllegalArgumentException("The household connection changed.");
        }
        JSONObject value = json();
        value.put("householdId", nextHouseholdId);
        value.put("commitId", nextCommitId);
        return saved(value);
    }

    /**
     * Switches state to active and keeps the household and commit ids.
     */
    LanConfiguration activated() throws Exception {
        JSONObject value = json();
        value.put("state", "active");
        return saved(value);
    }

    /**
     * Moves address to the front and keeps at most 16 entries. With [A, B, C], at(B) gives [B, A,
     * C]; with 16 addresses and a new Q, the result is Q plus the first 15, and the last one is
     * dropped.
     */
    LanConfiguration at(String address) throws Exception {
        if (!LanIdentity.privateIpv4(address)) throw new IllegalArgumentException();
        JSONObject value = json();
        JSONArray ordered = new JSONArray();
        ordered.put(address);
        for (String existing : addresses) {
            if (!address.equals(existing) && ordered.length() < 16) ordered.put(existing);
        }
        value.put("addresses", ordered);
        return saved(value);
    }
}
