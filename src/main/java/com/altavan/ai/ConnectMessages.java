/*
 * Builds and checks the JSON message maps of a two-device connection handshake, from the
 * advertised invitation through a commit-and-reveal exchange to the saved pending grant and the
 * later household receipt. Incoming maps are first checked for their exact key set through
 * ConnectJson, then field by field against the ConnectCrypto.Context made by context(). That
 * context must therefore exist before init, committed, revealed, control, waiting and grant are
 * used. A failed check throws IllegalArgumentException, while the candidate lookups return null
 * when there is simply no usable invitation. The Keys object supplies the transcript hash and the
 * MACs that tie the later steps to the revealed exchange.
 */
package com.altavan.ai;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConnectMessages {
  /**
   * Entries alternate key and value, so an odd count throws. A key that is not a String fails the
   * cast with ClassCastException. A repeated key keeps its first position but takes the later
   * value, and the LinkedHashMap keeps insertion order. For example, body("v", 2, "x", "y") gives
   * {v=2, x=y}.
   */
  static Map<String, Object> body(Object... entries) {
    if (entries.length % 2 != 0) throw new IllegalArgumentException();
    Map<String, Object> value = new LinkedHashMap<>();
    for (int index = 0; index < entries.length; index += 2) {
      value.put((String) entries[index], entries[index + 1]);
    }
    return value;
  }

  /**
   * Checks the fields that every version-2 reply shares with the request: version 2, the same
   * sessionId and requestId, and exactly the expiresAt fixed in the context. A reply for another
   * session, for an older request or with a shifted deadline is refused.
   */
  static void common(Map<String, Object> reply, ConnectCrypto.Context context) {
    version(reply);
    same(reply, "sessionId", context.sessionId);
    same(reply, "requestId", context.requestId);
    if (ConnectJson.integer(reply, "expiresAt") != context.expiresAt) {
      throw new IllegalArgumentException("The connection deadline changed.");
    }
  }

  /**
   * Only version 2 is accepted here. The info document itself is version 1 and is checked
   * separately in candidate and context.
   */
  static void version(Map<String, Object> value) {
    if (ConnectJson.integer(value, "v") != 2L) {
      throw new IllegalArgumentException("Unsupported connection version.");
    }
  }

  /**
   * Reads the field as a string through ConnectJson and compares it with expected through
   * ConnectCrypto.equal. Any mismatch gives the same generic message, whichever field differed.
   */
  static void same(Map<String, Object> value, String field, String expected) {
    if (!ConnectCrypto.equal(ConnectJson.string(value, field), expected)) {
      throw new IllegalArgumentException("The connection context changed.");
    }
  }

  /**
   * Returns the nested map itself, not a copy, so later checks read the caller's data. A missing
   * child or one that is not a map throws.
   */
  @SuppressWarnings("unchecked")
  static Map<String, Object> object(Map<String, Object> value, String field) {
    Object child = value.get(field);
    if (!(child instanceof Map)) throw new IllegalArgumentException("Invalid connection object.");
    return (Map<String, Object>) child;
  }

  /**
   * For a computer the phone has already saved. The address must be private IPv4 and the info must
   * carry a connection object, otherwise the result is null. The saved serverId and pin must then
   * match, and the strict connection field set applies, so startRequested is not allowed.
   */
  static ConnectDiscovery.Candidate rememberedCandidate(
      Map<String, Object> info,
      LanConfiguration saved,
      String address,
      long now) {
    if (saved == null || !LanIdentity.privateIpv4(address) || !info.containsKey("connection")) {
      return null;
    }
    return candidate(info, saved.serverId, saved.pin, address, now, false);
  }

  /**
   * Same entry checks as rememberedCandidate, but under the manual rules. Only an info whose
   * connection carries startRequested true then yields a candidate.
   */
  static ConnectDiscovery.Candidate manualCandidate(
      Map<String, Object> info,
      LanConfiguration saved,
      String address,
      long now) {
    if (saved == null || !LanIdentity.privateIpv4(address) || !info.containsKey("connection")) {
      return null;
    }
    return candidate(info, saved.serverId, saved.pin, address, now, true);
  }

  /**
   * Re-reads an advertised candidate's computer under the manual rules and requires the same
   * sessionId, friendly name and deadline. A null result from candidate is returned as is, without
   * being compared; that covers no invitation, no startRequested, or a deadline outside the
   * window.
   */
  static ConnectDiscovery.Candidate manualCandidate(
      Map<String, Object> info,
      ConnectDiscovery.Candidate advertised,
      long now) {
    ConnectDiscovery.Candidate manual = candidate(
        info,
        advertised.serverId,
        advertised.pin,
        advertised.address,
        now,
        true);
    if (manual != null && (
        !manual.sessionId.equals(advertised.sessionId) ||
            !manual.name.equals(advertised.name) ||
            manual.expiresAt != advertised.expiresAt)) {
      throw new IllegalArgumentException("The advertised invitation changed.");
    }
    return manual;
  }

  /**
   * Validates the outer info document, then its connection entry, and returns a Candidate or null.
   * Null means no live invitation: no sessionId or expiresAt, no startRequested in the manual
   * case, or a deadline outside the window. Malformed or mismatched data throws instead.
   */
  private static ConnectDiscovery.Candidate candidate(
      Map<String, Object> info,
      String serverId,
      String pin,
      String address,
      long now,
      boolean manual) {
    ConnectJson.fields(
        info,
        "v",
        "serverId",
        "addresses",
        "port",
        "pin",
        "buildId",
        "connection");
    // The info document must be version 1 and must name port 33553. Anything else throws before
    // any identity field is compared.
    if (ConnectJson.integer(info, "v") != 1L ||
        ConnectJson.integer(info, "port") != LanConfiguration.PORT) {
      throw new IllegalArgumentException("Invalid remembered computer.");
    }
    same(info, "serverId", serverId);
    same(info, "pin", pin);
    same(info, "buildId", NativeContentStore.expectedBuild());
    // Called only to validate the addresses; the returned list is discarded here.
    addresses(info);
    Map<String, Object> connection = object(info, "connection");
    // A connection object without these keys means the computer has no invitation open, which is
    // not treated as an error.
    if (!connection.containsKey("sessionId") || !connection.containsKey("expiresAt")) return null;
    // In the manual case startRequested is the one extra key allowed beside the six strict ones,
    // and it must be literally true. False or a non-Boolean value throws, and its absence gives
    // null.
    if (manual) {
      ConnectJson.optionalFields(
          connection,
          new HashSet<>(Arrays.asList(
              "v",
              "friendlyName",
              "browserDeviceId",
              "wordlistId",
              "sessionId",
              "expiresAt")),
          Collections.singleton("startRequested"));
      if (!connection.containsKey("startRequested")) return null;
      if (!Boolean.TRUE.equals(connection.get("startRequested"))) {
        throw new IllegalArgumentException("Invalid manual connection hint.");
      }
    } else {
      connectionFields(connection);
    }
    version(connection);
    same(connection, "wordlistId", ConnectCrypto.WORDLIST);
    String name = ConnectJson.string(connection, "friendlyName");
    String sessionId = ConnectJson.string(connection, "sessionId");
    // It throws for a name that is not canonical.
    ConnectCrypto.canonicalName(name);
    if (!LanIdentity.uuid(sessionId) ||
        !ConnectCrypto.validId(ConnectJson.string(connection, "browserDeviceId"))) {
      throw new IllegalArgumentException("Invalid remembered invitation.");
    }
    long expiresAt = ConnectJson.integer(connection, "expiresAt");
    // The deadline must lie after now and at most 180000 beyond it. With now at 1000, an expiresAt
    // of 181000 passes, while 1000 or 181001 gives null.
    if (expiresAt <= now || expiresAt > now + 180000L) return null;
    return new ConnectDiscovery.Candidate(
        address,
        serverId,
        pin,
        name,
        sessionId,
        expiresAt,
        manual);
  }

  private static void connectionFields(Map<String, Object> connection) {
    ConnectJson.fields(
        connection,
        "v",
        "friendlyName",
        "browserDeviceId",
        "wordlistId",
        "sessionId",
        "expiresAt");
  }

  /**
   * Re-reads the info just before pairing and requires it to still describe the chosen candidate,
   * using the strict connection field set. Unlike candidate, an expired or changed deadline throws
   * here instead of returning null. The context gets a fresh random requestId, so each attempt is
   * a distinct request. The expected build fills both the server and the client build slots.
   */
  static ConnectCrypto.Context context(
      Map<String, Object> info,
      ConnectDiscovery.Candidate expected,
      String phoneId,
      String phoneName,
      String fingerprint,
      long now) {
    ConnectJson.fields(
        info,
        "v",
        "serverId",
        "addresses",
        "port",
        "pin",
        "buildId",
        "connection");
    if (ConnectJson.integer(info, "v") != 1L ||
        ConnectJson.integer(info, "port") != LanConfiguration.PORT) {
      throw new IllegalArgumentException("Use the matching AI Windows app.");
    }
    same(info, "serverId", expected.serverId);
    same(info, "pin", expected.pin);
    same(info, "buildId", NativeContentStore.expectedBuild());
    addresses(info);
    Map<String, Object> connection = object(info, "connection");
    connectionFields(connection);
    version(connection);
    same(connection, "sessionId", expected.sessionId);
    same(connection, "wordlistId", ConnectCrypto.WORDLIST);
    same(connection, "friendlyName", expected.name);
    long expiresAt = ConnectJson.integer(connection, "expiresAt");
    if (expiresAt != expected.expiresAt || expiresAt <= now ||
        expiresAt > now + 180000L) {
      throw new IllegalArgumentException("The connection invitation expired. Try connecting again.");
    }
    return new ConnectCrypto.Context(
        expected.sessionId,
        UUID.randomUUID().toString(),
        expected.serverId,
        expected.pin,
        ConnectJson.string(connection, "browserDeviceId"),
        phoneId,
        expected.name,
        phoneName,
        NativeContentStore.expectedBuild(),
        NativeContentStore.expectedBuild(),
        fingerprint,
        expiresAt);
  }

  /**
   * The first handshake request carries the full context plus the hash of the phone's commitment.
   * committed and revealed later require the computer to echo that same hash.
   */
  static Map<String, Object> init(ConnectCrypto.Context context, String clientCommitment) {
    return body(
        "v", 2,
        "sessionId", context.sessionId,
        "requestId", context.requestId,
        "serverId", context.serverId,
        "serverPin", context.pin,
        "windowsBrowserDeviceId", context.windowsId,
        "androidBrowserDeviceId", context.androidId,
        "windowsName", context.windowsName,
        "androidName", context.androidName,
        "serverBuildId", context.serverBuild,
        "clientBuildId", context.clientBuild,
        "clientKeyFingerprint", context.fingerprint,
        "expiresAt", context.expiresAt,
        "wordlistId", ConnectCrypto.WORDLIST,
        "clientCommitmentHash", clientCommitment);
  }

  /**
   * Checks the computer's reply to init: state committed, a context hash equal to context.hash(),
   * our commitment echoed back, and a well-formed server commitment. That commitment is returned
   * so that revealed can check the reveal against it.
   */
  static String committed(
      Map<String, Object> init,
      ConnectCrypto.Context context,
      String clientCommitment) {
    ConnectJson.fields(
        init,
        "v",
        "state",
        "sessionId",
        "requestId",
        "contextHash",
        "clientCommitmentHash",
        "serverCommitmentHash",
        "expiresAt");
    common(init, context);
    same(init, "state", "committed");
    same(init, "contextHash", context.hash());
    same(init, "clientCommitmentHash", clientCommitment);
    String commitment = ConnectJson.string(init, "serverCommitmentHash");
    if (!ConnectCrypto.validHash(commitment)) throw new IllegalArgumentException("Invalid Windows commitment.");
    return commitment;
  }

  /**
   * Second commit-and-reveal step. The computer's nonce and ephemeral key must reproduce, through
   * context.serverCommit, the commitment it sent earlier, so they are the values it committed to
   * before this step. The transcript hash is then computed locally from both nonces and both keys
   * and must equal the one the computer reports. It is returned to the caller.
   */
  static String revealed(
      Map<String, Object> commit,
      ConnectCrypto.Context context,
      String clientCommitment,
      String serverCommitment,
      String localNonce,
      String localKey) throws Exception {
    ConnectJson.fields(
        commit,
        "v",
        "state",
        "sessionId",
        "requestId",
        "contextHash",
        "clientCommitmentHash",
        "serverCommitmentHash",
        "serverNonce",
        "serverEphemeralKey",
        "transcriptHash",
        "expiresAt");
    common(commit, context);
    same(commit, "state", "revealed");
    same(commit, "contextHash", context.hash());
    same(commit, "clientCommitmentHash", clientCommitment);
    same(commit, "serverCommitmentHash", serverCommitment);
    String serverNonce = ConnectJson.string(commit, "serverNonce");
    String serverKey = ConnectJson.string(commit, "serverEphemeralKey");
    if (!ConnectCrypto.equal(serverCommitment, context.serverCommit(clientCommitment, serverNonce, serverKey))) {
      throw new IllegalArgumentException("The safety phrase could not be verified.");
    }
    String transcriptHash = ConnectCrypto.hash(
        context.transcript(serverNonce, localNonce, serverKey, localKey));
    same(commit, "transcriptHash", transcriptHash);
    return transcriptHash;
  }

  /**
   * Signs the action with keys.mac(action, "android"). The MAC's key name is confirmationMac for
   * confirm and the action plus Mac otherwise, so cancel gives cancelMac.
   */
  static Map<String, Object> control(
      ConnectCrypto.Context context,
      ConnectCrypto.Keys keys,
      String action) {
    return body(
        "v", 2,
        "sessionId", context.sessionId,
        "requestId", context.requestId,
        "transcriptHash", keys.transcriptHash,
        action.equals("confirm") ? "confirmationMac" : action + "Mac",
        keys.mac(action, "android"));
  }

  /**
   * Checks a status reply and returns waiting, rejected or expired. windowsConfirmationMac is
   * optional, but when present it must equal the computer's confirm MAC from the same keys. A
   * wrong confirmation is therefore refused rather than ignored.
   */
  static String waiting(
      Map<String, Object> response,
      ConnectCrypto.Context context,
      ConnectCrypto.Keys keys) {
    ConnectJson.optionalFields(
        response,
        new HashSet<>(Arrays.asList(
            "v",
            "state",
            "sessionId",
            "requestId",
            "transcriptHash",
            "expiresAt")),
        Collections.singleton("windowsConfirmationMac"));
    common(response, context);
    same(response, "transcriptHash", keys.transcriptHash);
    String state = ConnectJson.string(response, "state");
    if (!Arrays.asList("waiting", "rejected", "expired").contains(state)) {
      throw new IllegalArgumentException("Invalid connection state.");
    }
    if (response.containsKey("windowsConfirmationMac")) {
      same(response, "windowsConfirmationMac", keys.mac("confirm", "windows"));
    }
    return state;
  }

  /**
   * Requires 1 to 16 distinct private IPv4 strings and returns them in a new mutable ArrayList,
   * which grant then reorders. An empty list, a 17th entry, a duplicate or a non-string throws.
   */
  @SuppressWarnings("unchecked")
  static List<String> addresses(Map<String, Object> value) {
    Object raw = value.get("addresses");
    if (!(raw instanceof List)) {
      throw new IllegalArgumentException("Missing home network addresses.");
    }
    List<Object> values = (List<Object>) raw;
    List<String> addresses = new ArrayList<>();
    if (values.isEmpty() || values.size() > 16) throw new IllegalArgumentException();
    for (Object item : values) {
      if (!(item instanceof String) || !LanIdentity.privateIpv4((String) item) ||
          addresses.contains(item)) {
        throw new IllegalArgumentException("Invalid home network address.");
      }
      addresses.add((String) item);
    }
    return addresses;
  }

  /**
   * Accepts the computer's pending grant only if every identity field matches the handshake and
   * both the confirm MAC and the receipt MAC verify. The pending deadline must lie after now and
   * at most 300000 beyond the invitation deadline. It then builds and saves the pending
   * LanConfiguration.
   */
  static LanConfiguration grant(
      Map<String, Object> pending,
      ConnectCrypto.Context context,
      ConnectCrypto.Keys keys,
      String address,
      long now) throws Exception {
    ConnectJson.fields(
        pending,
        "v",
        "state",
        "serverId",
        "addresses",
        "port",
        "pin",
        "buildId",
        "sessionId",
        "sessionHash",
        "requestId",
        "deviceId",
        "deviceToken",
        "androidBrowserDeviceId",
        "clientKeyFingerprint",
        "pendingExpiresAt",
        "windowsConfirmationMac",
        "receiptMac");
    version(pending);
    same(pending, "state", "pending");
    same(pending, "serverId", context.serverId);
    same(pending, "pin", context.pin);
    same(pending, "buildId", context.serverBuild);
    same(pending, "sessionId", context.sessionId);
    same(pending, "sessionHash", keys.transcriptHash);
    same(pending, "requestId", context.requestId);
    same(pending, "androidBrowserDeviceId", context.androidId);
    same(pending, "clientKeyFingerprint", context.fingerprint);
    same(pending, "windowsConfirmationMac", keys.mac("confirm", "windows"));
    String deviceId = ConnectJson.string(pending, "deviceId");
    String deviceToken = ConnectJson.string(pending, "deviceToken");
    long pendingExpires = ConnectJson.integer(pending, "pendingExpiresAt");
    if (!LanIdentity.uuid(deviceId) || pendingExpires <= now ||
        pendingExpires > context.expiresAt + 300000L ||
        ConnectJson.integer(pending, "port") != LanConfiguration.PORT) {
      throw new IllegalArgumentException("Invalid pending connection.");
    }
    // Decoded only to check the token's form and its 32-byte length; the decoded bytes are not
    // kept.
    ConnectCrypto.decode(deviceToken, 32);
    same(pending, "receiptMac", keys.receipt(deviceId, deviceToken, pendingExpires));
    // The address that just worked is tried first next time.
    List<String> addresses = addresses(pending);
    // Moves the working address to the front: [A, B, C] with B becomes [B, A, C]. If the address
    // was not listed, 16 entries grow to 17 and the last one is dropped.
    addresses.remove(address);
    addresses.add(0, address);
    if (addresses.size() > 16) addresses = addresses.subList(0, 16);
    // The saved record repeats the handshake identity, so binding and receipt can later be checked
    // against it without the live context.
    JSONObject config = new JSONObject();
    config.put("v", 1);
    config.put("connectionVersion", 2);
    config.put("serverId", context.serverId);
    config.put("addresses", new JSONArray(addresses));
    config.put("port", LanConfiguration.PORT);
    config.put("pin", context.pin);
    config.put("buildId", context.serverBuild);
    config.put("sessionId", context.sessionId);
    config.put("sessionHash", keys.transcriptHash);
    config.put("requestId", context.requestId);
    config.put("deviceId", deviceId);
    config.put("deviceToken", deviceToken);
    config.put("androidBrowserDeviceId", context.androidId);
    config.put("clientKeyFingerprint", context.fingerprint);
    config.put("pendingExpiresAt", pendingExpires);
    config.put("state", "pending");
    return LanConfiguration.saved(config);
  }

  /**
   * Rebuilds, from the saved configuration, the three-field binding that binding(receipt, pending)
   * and recoveryBinding expect back.
   */
  static Map<String, Object> binding(LanConfiguration pending) {
    return body(
        "sessionId", pending.sessionId,
        "sessionHash", pending.sessionHash,
        "expectedJoiningDeviceId", pending.androidBrowserDeviceId);
  }

  /**
   * sessionId and sessionHash are checked only for form, not against saved values, while the
   * joining device must equal expectedDevice.
   */
  static void recoveryBinding(Map<String, Object> binding, String expectedDevice) {
    ConnectJson.fields(
        binding,
        "sessionId",
        "sessionHash",
        "expectedJoiningDeviceId");
    if (!LanIdentity.uuid(ConnectJson.string(binding, "sessionId")) ||
        !ConnectCrypto.validHash(ConnectJson.string(binding, "sessionHash"))) {
      throw new IllegalArgumentException("Invalid saved connection binding.");
    }
    same(binding, "expectedJoiningDeviceId", expectedDevice);
  }

  /**
   * Strict counterpart of recoveryBinding: all three fields must equal the saved pending
   * configuration.
   */
  static void binding(Map<String, Object> binding, LanConfiguration pending) {
    ConnectJson.fields(
        binding,
        "sessionId",
        "sessionHash",
        "expectedJoiningDeviceId");
    same(binding, "sessionId", pending.sessionId);
    same(binding, "sessionHash", pending.sessionHash);
    same(binding, "expectedJoiningDeviceId", pending.androidBrowserDeviceId);
  }

  /**
   * The final receipt must name the saved session, this phone's browser device and the expected
   * household. The household id is checked for form last, so a mismatch is reported before an
   * invalid id.
   */
  static void receipt(
      Map<String, Object> receipt,
      LanConfiguration pending,
      String expectedHousehold) {
    ConnectJson.fields(
        receipt,
        "sessionId",
        "sessionHash",
        "deviceId",
        "householdId");
    same(receipt, "sessionId", pending.sessionId);
    same(receipt, "sessionHash", pending.sessionHash);
    same(receipt, "deviceId", pending.androidBrowserDeviceId);
    same(receipt, "householdId", expectedHousehold);
    if (!ConnectCrypto.validId(expectedHousehold)) throw new IllegalArgumentException("Invalid household.");
  }
}
