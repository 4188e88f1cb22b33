/*
 * Runs a browser-based OAuth authorization-code sign-in with PKCE against one fixed issuer, and
 * receives the redirect on a loopback HTTP listener. start() fetches and checks discovery
 * metadata, builds the authorize address, starts a daemon thread running listen(), and opens the
 * browser. listen() parses the callback, exchanges the code at the token endpoint, and hands the
 * account map built by validated() to the Completion. Only one Pending attempt is live at a time:
 * the volatile pending field is replaced under the object lock, and current() is rechecked around
 * every slow step so that a cancelled, expired or replaced attempt never completes. Static helpers
 * check the discovery document, the ID token signature and claims, the raw callback request and
 * provider refresh times, and revoke() uses the discovered revocation endpoint.
 */
package com.altavan.ai;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds at most one sign-in attempt at a time; after close(), every later start() fails with a
 * cancellation.
 */
final class UserAiOAuth implements AutoCloseable {
    /**
     * These addresses must match the discovery document exactly, because validateMetadata rejects
     * any difference; the ID token's iss claim must also equal ISSUER.
     */
    static final String ISSUER = "https://auth.openai.com";
    static final String DISCOVERY = ISSUER + "/.well-known/openid-configuration";
    static final String AUTHORIZE = ISSUER + "/api/accounts/authorize";
    static final String TOKEN = ISSUER + "/api/accounts/oauth/token";
    static final String RESOURCE = "https://api.openai.com/v1";
    /**
     * The stored canRead flag is true only when the granted scope string contains both
     * resource.invoke and chatgpt.tokens.use.direct.
     */
    static final String SCOPES = "openid profile email offline_access resource.invoke chatgpt.tokens.use.direct";
    private final UserAiTransport transport;
    private final Browser browser;
    private final Completion completion;
    /**
     * The latest attempt. It is replaced only under the object lock but read without it, so
     * status() and current() always see the newest one.
     */
    private volatile Pending pending;
    private volatile boolean closed;
    UserAiOAuth(UserAiTransport transport, Browser browser, Completion completion) {
        this.transport = transport;
        this.browser = browser;
        this.completion = completion;
    }
    /**
     * Returns a Pending that is still waiting; the outcome arrives later through Completion on the
     * listener thread. A null selected means a new registration that uses the dynamic placeholder
     * client id. Otherwise the stored account's clientId is reused, and its idToken and email
     * become hints.
     */
    Pending start(String hostId, Map<String,Object> selected, boolean consent) throws Exception {
        Pending created;
        synchronized (this) {
            if (closed) throw UserAiProtocol.cancelled();
            // cancel() marks any earlier waiting attempt failed first. If the Pending constructor
            // then throws, for example because the socket cannot bind, that failed attempt stays
            // in the field.
            cancel();
            this.pending = created = new Pending(hostId, selected);
        }
        try {
            // Discovery is checked before anything is opened, so a changed endpoint aborts the
            // attempt here. The request uses the attempt's own cancellation, which Pending.close()
            // triggers.
            metadata(created.operation);
            // Discovery is a network round trip; if start(), cancel() or close() ran in the
            // meantime, this attempt is no longer current and must stop.
            if (!current(created)) throw UserAiProtocol.cancelled();
            Map<String,String> query = new LinkedHashMap<>();
            query.put("client_id", created.clientId);
            query.put("response_type", "code");
            query.put("redirect_uri", created.redirect);
            query.put("scope", SCOPES);
            query.put("resource", RESOURCE);
            query.put("state", created.state);
            query.put("nonce", created.nonce);
            query.put("code_challenge_method", "S256");
            // S256 challenge: the SHA-256 digest of the verifier's ASCII bytes, encoded by
            // UserAiData.b64. The verifier itself is sent only in the later token request.
            query.put("code_challenge", UserAiData.b64(MessageDigest.getInstance("SHA-256")
                    .digest(created.verifier.getBytes(StandardCharsets.US_ASCII)), true));
            query.put("ext_agent_host_id", hostId);
            if (selected == null) {
                query.put("agent_name_hint", "Altavan AI");
            } else {
                String idToken = UserAiData.str(selected, "idToken");
                String email = UserAiData.str(selected, "email");
                if (!idToken.isEmpty()) query.put("id_token_hint", idToken);
                if (!email.isEmpty()) query.put("login_hint", email);
            }
            if (consent) query.put("prompt", "consent");
            // The listener starts before the browser opens, so accept() is already looping when
            // the redirect can arrive. As a daemon thread it never keeps the JVM alive.
            Thread listener = new Thread(() -> listen(created, selected), "altavan-ai-oauth-callback");
            listener.setDaemon(true); listener.start();
            try {
                browser.open(AUTHORIZE + "?" + form(query));
            } catch (Exception opening) {
                // The status is set to failed here, so the outer catch below leaves this more
                // specific browser message in place.
                created.status = "failed"; created.message = "The sign-in browser could not open. Try again.";
                created.close();
                throw new UserAiProtocol.Fault("unavailable", "browser-unavailable", created.message);
            }
            return created;
        } catch (Exception failure) {
            // Closing the attempt closes its server socket, which ends the listener's loop. The
            // status check keeps a failure message that was already set.
            created.close();
            if (created.status.equals("waiting")) {
                created.status = "failed";
                created.message = "ChatGPT sign-in could not be prepared securely. Try again; your previous account is kept.";
            }
            throw failure;
        }
    }
    /**
     * Only a waiting attempt is changed; a complete or failed one keeps its final status and
     * message. Closing it cancels its in-flight requests and closes its server socket.
     */
    synchronized void cancel() {
        Pending current = pending;
        if (current != null && current.status.equals("waiting")) {
            current.status = "failed";
            current.message = "Sign-in was cancelled. Your previous account is kept.";
            current.close();
        }
    }
    /**
     * Expiry is applied only when polled. The unlocked check is a fast path, and the recheck under
     * the lock keeps a concurrent cancel or completion from being overwritten. Returns null if no
     * attempt was ever started.
     */
    Pending status() {
        Pending current = pending;
        if (current != null && current.status.equals("waiting") &&
                System.currentTimeMillis() >= current.expires)
            synchronized (this) {
                if (current.status.equals("waiting")) {
                    current.status = "failed";
                    current.message = "Sign-in expired. Please try again; your previous account is kept.";
                    current.close();
                }
            }
        return current;
    }
    /**
     * True while the object is open and this is the live, waiting, unexpired attempt. Example:
     * created at t ms, expires is t+900000, so a call at t+900000 already returns false.
     */
    boolean current(Pending value) {
        return !closed && pending == value && value.status.equals("waiting") &&
                System.currentTimeMillis() < value.expires;
    }
    /**
     * Runs on the listener thread until the attempt stops being current. Malformed or mismatched
     * callbacks get a 400 page and waiting goes on; a declined, invalid or verified callback ends
     * the attempt. Whatever the outcome, the finally block closes the attempt.
     */
    private void listen(Pending value, Map<String,Object> selected) {
        try {
            while (current(value)) {
                Socket connection;
                // The server socket's 1000 ms accept timeout wakes this loop once a second to
                // recheck current().
                try { connection = value.server.accept(); }
                catch (SocketTimeoutException timeout) { continue; }
                try (Socket active = connection) {
                    // The 3 s read timeout limits a stalled client; it surfaces as
                    // SocketTimeoutException, which the bottom catch turns into another loop pass.
                    active.setSoTimeout(3000);
                    // Connections from non-loopback peers are closed without any reply.
                    if (!active.getInetAddress().isLoopbackAddress()) continue;
                    Map<String,String> query;
                    try {
                        query = callback(active.getInputStream(), value.server.getLocalPort());
                        // state is compared in constant time; a missing state gives null, which
                        // equal() always treats as unequal.
                        if (!equal(value.state, query.get("state"))) {
                            reply(active, 400, "This sign-in return did not match Altavan. " +
                                    "You may close this tab.");
                            continue;
                        }
                    } catch (Exception rejected) {
                        reply(active, 400, "This sign-in return was not accepted. " +
                                "You may close this tab.");
                        continue;
                    }
                    // Recheck after the slow read: an expiry or cancel during parsing ends the
                    // loop without a reply.
                    if (!current(value)) break;
                    // An error parameter with a matching state means sign-in was declined; the
                    // thrown Fault's text becomes the attempt's failure message.
                    if (query.containsKey("error")) {
                        reply(active, 200, "Sign-in was not completed. Return to Altavan.");
                        throw new UserAiProtocol.Fault("authentication",
                                "authorization-declined",
                                "ChatGPT sign-in was not completed. Your previous account is kept.");
                    }
                    // A new registration must return a real assigned client_id, and the
                    // placeholder itself is refused. For an existing account, a returned client_id
                    // must equal the stored one, and an absent one falls back to it.
                    String client = query.get("client_id");
                    if (selected == null) {
                        if (client == null || !client.matches("[A-Za-z0-9_-]{8,256}") ||
                                client.equals("dynamic_agent_client"))
                            throw new UserAiProtocol.Fault("authentication",
                            "registration-incomplete",
                            "ChatGPT did not complete account registration. Try signing in again.");
                    } else if (client != null && !equal(client, value.clientId))
                        throw new SecurityException();
                    else client = value.clientId;
                    String code = query.get("code");
                    // The code must be 1 to 8192 characters long.
                    if (code == null || code.length() > 8192 || code.isEmpty())
                        throw new SecurityException();
                    Map<String,String> grant = new LinkedHashMap<>();
                    grant.put("grant_type", "authorization_code");
                    grant.put("client_id", client);
                    grant.put("code", code);
                    grant.put("code_verifier", value.verifier);
                    grant.put("redirect_uri", value.redirect);
                    grant.put("resource", RESOURCE);
                    // Code exchange; the reply is capped at 128 KiB and is tied to this attempt's
                    // cancellation.
                    UserAiTransport.Reply response = transport.request("POST", TOKEN,
                            Collections.singletonMap("Content-Type",
                                    "application/x-www-form-urlencoded"),
                            form(grant).getBytes(StandardCharsets.UTF_8), 128 * 1024,
                            value.operation);
                    if (response.status != 200)
                        throw UserAiProtocol.failure("chatgpt", response);
                    // The tokens and ID token are fully checked, and the account map is built,
                    // before anything is handed to the Completion.
                    Map<String,Object> account = validated(response.json(), client,
                            value.nonce, value.created, selected, value.operation);
                    // current() is checked both before and after complete(). If a cancel ran
                    // during storage, status is no longer waiting, so the catch below does not
                    // call failed() a second time.
                    if (!current(value)) throw UserAiProtocol.cancelled();
                    completion.complete(value, account);
                    if (!current(value)) throw UserAiProtocol.cancelled();
                    value.status = "complete";
                    // canRead only selects which success message is stored; the sign-in counts as
                    // complete either way.
                    value.message = Boolean.TRUE.equals(account.get("canRead")) ?
                            "ChatGPT is connected. Return to Altavan." :
                            "Signed in. This account did not grant ChatGPT plan usage; " +
                            "connect an eligible account to read recipes.";
                    reply(active, 200,
                            "Sign-in finished. Return to Altavan; you may close this tab.");
                    return;
                } catch (SocketTimeoutException timeout) { continue; }
            }
            // cancel() and start() always mark a replaced attempt failed, so a status still
            // waiting at this point means the attempt expired.
            if (value.status.equals("waiting"))
                throw new UserAiProtocol.Fault("authentication", "authorization-expired",
                    "Sign-in expired. Try again; your previous account is kept.");
        } catch (Exception failure) {
            // Only a still-current waiting attempt reports failure. Any exception that is not a
            // Fault, such as a SecurityException, is replaced by a generic authentication Fault,
            // so internal detail never reaches the message.
            if (pending == value && value.status.equals("waiting")) {
                UserAiProtocol.Fault typed = failure instanceof UserAiProtocol.Fault
                        ? (UserAiProtocol.Fault)failure
                        : new UserAiProtocol.Fault("authentication", "authorization-failed",
                        "ChatGPT sign-in could not be verified. Your previous account is kept; " +
                        "try again.");
                value.status = "failed"; value.message = typed.getMessage();
                completion.failed(value, typed);
            }
        } finally { value.close(); }
    }
    /**
     * Checks a token endpoint reply and builds the account map. Example: expires_in 3600 gives
     * expiresAt of now+3600000 ms, and scope "openid resource.invoke chatgpt.tokens.use.direct"
     * gives canRead true.
     */
    Map<String,Object> validated(Map<String,Object> response, String clientId, String nonce,
                                 long requestCreatedAt, Map<String,Object> selected,
                                 UserAiTransport.Cancellation cancellation)
            throws Exception {
        String accessToken = UserAiData.required(response, "access_token", 32 * 1024);
        String idToken = UserAiData.required(response, "id_token", 64 * 1024);
        if (!"Bearer".equalsIgnoreCase(UserAiData.str(response, "token_type")))
            throw new SecurityException();
        long expiresIn = UserAiData.number(response, "expires_in", 0);
        // expires_in must be 1 to 86400 seconds; a missing value reads as 0 and is rejected.
        if (expiresIn <= 0 || expiresIn > 86_400) throw new SecurityException();
        // The JWKS address comes from a freshly validated discovery document and is fetched
        // through requestDiscovered.
        UserAiTransport.Reply keys = transport.requestDiscovered("GET",
                metadata(cancellation).jwks, Collections.singletonMap("Accept", "application/json"),
                null, 256 * 1024, cancellation);
        if (keys.status != 200) throw UserAiProtocol.unavailable();
        Map<String,Object> claims = validateIdToken(idToken, clientId, nonce,
                requestCreatedAt, keys.json(), System.currentTimeMillis());
        // When an existing account signs in again, its stored subject must match the new token's
        // sub, and its stored issuer and client id must match too, so a different identity cannot
        // take over the stored record.
        if (selected != null &&
                (!equal(UserAiData.str(selected, "subject"),
                        UserAiData.str(claims, "sub")) ||
                !equal(UserAiData.str(selected, "issuer"), ISSUER) ||
                !equal(UserAiData.str(selected, "clientId"), clientId)))
            throw new SecurityException();
        String rawScopes = UserAiData.required(response, "scope", 2048);
        // The scopes are split on runs of spaces, so doubled spaces produce no empty entries.
        Set<String> scopes = new HashSet<>(Arrays.asList(rawScopes.split(" +")));
        String refreshToken = UserAiData.str(response, "refresh_token");
        if (refreshToken.length() > 32 * 1024) throw new SecurityException();
        // A new account gets a random UUID id, while a repeat sign-in keeps the stored id.
        // allowApiUsage starts as false and the model list starts empty.
        Map<String,Object> account = UserAiData.map(
                "id", selected == null ? UUID.randomUUID().toString() : selected.get("id"),
                "provider", "chatgpt", "mode", "plan",
                "clientId", clientId, "issuer", ISSUER, "subject", claims.get("sub"),
                "email", UserAiData.str(claims, "email"), "accessToken", accessToken,
                "refreshToken", refreshToken, "idToken", idToken, "scopes", rawScopes,
                "expiresAt", System.currentTimeMillis() + expiresIn * 1000L, "connected", true,
                "canRead", scopes.contains("chatgpt.tokens.use.direct") &&
                        scopes.contains("resource.invoke"), "allowApiUsage", false,
                "models", new ArrayList<>());
        // With retainAbsent false, a reply without earliest_refresh_at removes any stored value.
        updateEarliestRefresh(account, response, false);
        String email = UserAiData.str(claims, "email");
        account.put("label", (email.isEmpty() ? "ChatGPT · " :
                email.substring(0, Math.min(120, email.length())) + " · ") +
                ((String)account.get("id")).substring(0, 8));
        return account;
    }

    /**
     * Discovery is fetched fresh on every call, and the reply is capped at 64 KiB.
     */
    Metadata metadata(UserAiTransport.Cancellation cancellation) throws Exception {
        UserAiTransport.Reply response = transport.request("GET", DISCOVERY,
                Collections.singletonMap("Accept", "application/json"), null, 64 * 1024,
                cancellation);
        if (response.status != 200) throw UserAiProtocol.unavailable();
        return validateMetadata(response.json());
    }

    /**
     * issuer, authorization and token endpoints must equal the constants exactly. The JWKS and
     * revocation addresses, each up to 1024 characters, must pass validMetadataAddress before they
     * are wrapped.
     */
    static Metadata validateMetadata(Map<String,Object> document) {
        if (!ISSUER.equals(document.get("issuer")) ||
                !AUTHORIZE.equals(document.get("authorization_endpoint")) ||
                !TOKEN.equals(document.get("token_endpoint")))
            throw new SecurityException("Invalid ChatGPT service metadata.");
        String jwks = UserAiData.required(document, "jwks_uri", 1024);
        String revocation = UserAiData.required(document, "revocation_endpoint", 1024);
        if (!validMetadataAddress(jwks) || !validMetadataAddress(revocation))
            throw new SecurityException("Invalid ChatGPT service metadata.");
        return new Metadata(new MetadataEndpoint(jwks), new MetadataEndpoint(revocation));
    }

    /**
     * Accepts only https on the issuer host with the default port, no user info, query or
     * fragment, and a path of allowed characters with no empty, "." or ".." segments. Example: the
     * path /a/../b passes the character pattern but fails the segment loop. The last comparison
     * rejects any value that URI parsing would rewrite.
     */
    static boolean validMetadataAddress(String value) {
        try {
            URI uri = new URI(value);
            String path = uri.getRawPath();
            if (!"https".equals(uri.getScheme()) || !"auth.openai.com".equals(uri.getHost()) ||
                    uri.getPort() != -1 || uri.getRawUserInfo() != null ||
                    uri.getRawQuery() != null || uri.getRawFragment() != null ||
                    !"auth.openai.com".equals(uri.getRawAuthority()) || path == null ||
                    !path.matches("/[A-Za-z0-9._~/-]{1,511}") || path.contains("//"))
                return false;
            // The limit -1 keeps trailing empty segments, so they are checked as well.
            for (String segment : path.split("/", -1))
                if (segment.equals(".") || segment.equals("..")) return false;
            return value.equals(uri.toASCIIString());
        } catch (Exception invalid) { return false; }
    }

    /**
     * Returns true when there is nothing to revoke because the refresh token or client id is
     * empty. Returns false on any exception or non-200 reply, and never throws.
     */
    boolean revoke(Map<String,Object> account, UserAiTransport.Cancellation cancellation) {
        String refreshToken = UserAiData.str(account, "refreshToken");
        String clientId = UserAiData.str(account, "clientId");
        if (refreshToken.isEmpty() || clientId.isEmpty()) return true;
        try {
            Metadata metadata = metadata(cancellation);
            Map<String,String> fields = new LinkedHashMap<>();
            fields.put("token", refreshToken); fields.put("token_type_hint", "refresh_token");
            fields.put("client_id", clientId);
            return transport.requestDiscovered("POST", metadata.revocation,
                    Collections.singletonMap("Content-Type", "application/x-www-form-urlencoded"),
                    form(fields).getBytes(StandardCharsets.UTF_8), 16 * 1024, cancellation).status == 200;
        } catch (Exception best) { return false; }
    }

    /**
     * Normalises earliest_refresh_at into epoch milliseconds under earliestRefreshAt. Numbers,
     * numeric strings and ISO-style timestamps are accepted; anything else throws
     * IllegalArgumentException. retainAbsent decides whether an absent field keeps or clears the
     * old value.
     */
    static void updateEarliestRefresh(Map<String,Object> account,
                                      Map<String,Object> token, boolean retainAbsent) {
        if (!token.containsKey("earliest_refresh_at")) {
            if (!retainAbsent) account.remove("earliestRefreshAt");
            return;
        }
        Object value = token.get("earliest_refresh_at");
        // NaN stays in place when neither a number nor a numeric string matched; a timestamp
        // string that fails to parse then reaches the rejection below.
        double raw = Double.NaN;
        if (value instanceof Number) raw = ((Number)value).doubleValue();
        else if (value instanceof String &&
                ((String)value).matches("[0-9]+(\\.[0-9]+)?"))
            raw = Double.parseDouble((String)value);
        else if (value instanceof String) {
            Long parsed = parseProviderTimestamp((String)value);
            if (parsed != null) {
                account.put("earliestRefreshAt", parsed);
                return;
            }
        }
        if (Double.isNaN(raw) || Double.isInfinite(raw) || raw < 0) {
            throw new IllegalArgumentException("Invalid AI token renewal time.");
        }
        // Numeric seconds and milliseconds are accepted, then stored as an
        // integer epoch-millisecond value.
        if (raw < 1_000_000_000_000d) raw *= 1000d;
        // Values above this cap are rejected rather than stored.
        if (raw > 9_007_199_254_740_991d)
            throw new IllegalArgumentException("Invalid AI token renewal time.");
        account.put("earliestRefreshAt", (long)raw);
    }

    /**
     * Parses yyyy-MM-ddTHH:mm:ss with an optional fraction and a Z or ±HH:MM offset into epoch
     * milliseconds, or returns null. Fraction digits are padded or cut to three: .5 gives 500 and
     * .123456 gives 123.
     */
    private static Long parseProviderTimestamp(String value) {
        if (value == null || value.length() > 40) return null;
        Matcher parts = Pattern
                .compile("([0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2})" +
                        "(?:\\.([0-9]{1,9}))?(Z|[+-][0-9]{2}:[0-9]{2})")
                .matcher(value);
        if (!parts.matches()) return null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // over.
            format.setLenient(false);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            long result = format.parse(parts.group(1)).getTime();
            String fraction = parts.group(2);
            if (fraction != null)
                result += Integer.parseInt((fraction + "000").substring(0, 3));
            String zone = parts.group(3);
            if (!zone.equals("Z")) {
                int hours = Integer.parseInt(zone.substring(1, 3));
                int minutes = Integer.parseInt(zone.substring(4, 6));
                if (hours > 23 || minutes > 59) return null;
                long offset = (hours * 60L + minutes) * 60_000L;
                // Example: T10:00:00+02:00 is 08:00 UTC, so a plus offset is subtracted and a
                // minus offset is added.
                result += zone.charAt(0) == '+' ? -offset : offset;
            }
            // Times before the epoch return null, which makes the caller reject the value.
            return result < 0 ? null : result;
        } catch (Exception invalid) { return null; }
    }

    /**
     * Verifies an RS256 ID token against the JWKS and checks its claims. Returns the claims, or
     * throws SecurityException on any mismatch. now is in milliseconds, like requestCreatedAt.
     */
    static Map<String,Object> validateIdToken(String token, String clientId, String nonce,
                                              long requestCreatedAt, Map<String,Object> jwks,
                                              long now) throws Exception {
        if (token == null || token.length() > 64 * 1024)
            throw new SecurityException();
        // The limit -1 counts a trailing empty signature, so "a.b." still has three parts and then
        // fails verification.
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) throw new SecurityException();
        Map<String,Object> header = UserAiData.parse(UserAiData.unb64(parts[0], true), 16 * 1024);
        // Only RS256 is allowed, and crit, jku and x5u are refused, so the header cannot point to
        // other keys or demand unknown extensions.
        if (!"RS256".equals(header.get("alg")) || header.containsKey("crit") ||
                header.containsKey("jku") || header.containsKey("x5u")) throw new SecurityException();
        String kid = UserAiData.required(header, "kid", 256);
        PublicKey key = null;
        // Exactly one key with a matching kid is allowed; a second match throws instead of picking
        // one.
        for (Object value : UserAiData.list(jwks.get("keys"))) {
            Map<String,Object> item = UserAiData.object(value);
            if (!kid.equals(item.get("kid"))) continue;
            if (key != null || !"RSA".equals(item.get("kty")) ||
                    item.containsKey("use") && !"sig".equals(item.get("use")) ||
                    item.containsKey("alg") && !"RS256".equals(item.get("alg")))
                throw new SecurityException();
            BigInteger n = new BigInteger(1, UserAiData.unb64(UserAiData.required(item, "n", 2048), true));
            BigInteger e = new BigInteger(1, UserAiData.unb64(UserAiData.required(item, "e", 16), true));
            // The modulus must be 2048 to 8192 bits, and the exponent must be odd, at least 3 and
            // at most 32 bits.
            if (n.bitLength() < 2048 || n.bitLength() > 8192 || e.bitLength() > 32 ||
                    e.compareTo(BigInteger.valueOf(3)) < 0 || !e.testBit(0))
                throw new SecurityException();
            key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
        }
        if (key == null) throw new SecurityException();
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        // The signature covers the raw base64url header and payload joined by a dot, not the
        // decoded JSON.
        verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        if (!verifier.verify(UserAiData.unb64(parts[2], true))) throw new SecurityException();
        Map<String,Object> claims = UserAiData.parse(UserAiData.unb64(parts[1], true), 64 * 1024);
        Object audience = claims.get("aud");
        boolean listAudience = audience instanceof List;
        // aud must be the client id or a list that contains it. A list with more than one entry
        // requires azp to equal the client id, and any azp present must equal it.
        if (!ISSUER.equals(claims.get("iss")) ||
                !(clientId.equals(audience) || listAudience &&
                ((List<?>)audience).contains(clientId)) ||
                listAudience && ((List<?>)audience).size() > 1 &&
                !clientId.equals(claims.get("azp")) ||
                claims.containsKey("azp") && !clientId.equals(claims.get("azp")))
            throw new SecurityException();
        // exp and iat, and nbf if present, must parse as integral Long values; other numeric forms
        // are rejected.
        if (!(claims.get("exp") instanceof Long) || !(claims.get("iat") instanceof Long) ||
                claims.containsKey("nbf") && !(claims.get("nbf") instanceof Long))
            throw new SecurityException();
        long seconds = now / 1000L;
        long expires = UserAiData.number(claims, "exp", 0);
        long issued = UserAiData.number(claims, "iat", 0);
        long notBefore = UserAiData.number(claims, "nbf", 0);
        // Times are in seconds, with 60 s of skew. Example: at now 1000000 s with the request
        // created at 999000 s, exp must be 1000001 to 1086400 and iat must be 998940 to 1000060.
        if (expires <= seconds || expires > seconds + 86_400 || issued <= 0 ||
                issued > seconds + 60 || issued < requestCreatedAt / 1000L - 60 ||
                notBefore > seconds + 60)
            throw new SecurityException();
        // A null nonce skips this check; the sign-in flow always passes the attempt's nonce.
        if (nonce != null && !equal(nonce, UserAiData.str(claims, "nonce")))
            throw new SecurityException();
        UserAiData.required(claims, "sub", 512);
        return claims;
    }
    /**
     * The Host header must name the loopback address and bound port exactly as in the redirect
     * URI.
     */
    static Map<String,String> callback(InputStream input, int expectedPort) throws Exception {
        return callback(input, "127.0.0.1:" + expectedPort);
    }
    /**
     * Parses one callback request from the stream and returns its decoded query. Anything
     * unexpected throws, and the body is never read.
     */
    static Map<String,String> callback(InputStream input, String expectedHost) throws Exception {
        String first = line(input, 12 * 1024);
        String[] request = first.split(" ", -1);
        // Only "GET target HTTP/1.1" with single spaces is accepted.
        if (request.length != 3 || !request[0].equals("GET") ||
                !request[2].equals("HTTP/1.1")) throw new SecurityException();
        URI uri = new URI(request[1]);
        // The target must be the origin-form path /auth/callback, with no scheme, authority or
        // fragment.
        if (uri.isAbsolute() || uri.getRawAuthority() != null || !"/auth/callback".equals(uri.getRawPath()) ||
                uri.getFragment() != null) throw new SecurityException();
        // total counts the characters of the request line and header lines, without their CRLFs.
        Map<String,String> headers = new HashMap<>(); String current; int total = first.length();
        while (true) {
            current = line(input, 4 * 1024);
            total += current.length();
            // The limits are checked before the blank-line test, so the blank line also counts
            // toward them.
            if (headers.size() > 40 || total > 16 * 1024) throw new SecurityException();
            if (current.isEmpty()) break;
            int separator = current.indexOf(':');
            // A header name must be non-empty; names are lower-cased, so duplicates are rejected
            // regardless of case.
            if (separator <= 0 ||
                    headers.put(current.substring(0, separator).toLowerCase(Locale.ROOT),
                            current.substring(separator + 1).trim()) != null) throw new SecurityException();
        }
        // Any request body is refused: transfer-encoding is not allowed, and content-length may
        // only be 0.
        if (!expectedHost.equals(headers.get("host")) ||
                headers.containsKey("transfer-encoding") ||
                headers.containsKey("content-length") && !"0".equals(headers.get("content-length")))
            throw new SecurityException();
        Map<String,String> query = new HashMap<>(); String raw = uri.getRawQuery();
        if (raw == null) throw new SecurityException();
        // Each pair needs a non-empty key and an equals sign, and duplicate keys or values over
        // 8192 characters throw. Example: code=x&state=y gives two entries, while code alone
        // throws.
        for (String pair : raw.split("&")) {
            int separator = pair.indexOf('=');
            if (separator < 1) throw new SecurityException();
            String key = URLDecoder.decode(pair.substring(0, separator), "UTF-8");
            String value = URLDecoder.decode(pair.substring(separator + 1), "UTF-8");
            if (value.length() > 8192 || query.put(key, value) != null) throw new SecurityException();
        }
        return query;
    }
    /**
     * Reads one CRLF-terminated line of printable ASCII and returns it without the CRLF. A bare
     * CR, a control or non-ASCII byte, end of stream, or more than maximum bytes throws.
     */
    private static String line(InputStream input, int maximum) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        while (true) {
            int value = input.read();
            if (value < 0) throw new java.io.EOFException();
            if (value == '\r') {
                if (input.read() != '\n') throw new java.io.IOException();
                return bytes.toString("US-ASCII");
            }
            if (value < 0x20 || value >= 0x7f || bytes.size() >= maximum)
                throw new java.io.IOException();
            bytes.write(value);
        }
    }
    /**
     * Writes a complete HTTP/1.1 response whose Content-Length is taken from the UTF-8 body. Any
     * status other than 200 gets "Bad Request" as its reason phrase.
     */
    static void reply(Socket socket, int status, String message) throws java.io.IOException {
        String body = "<!doctype html><meta charset=utf-8><meta name=referrer content=no-referrer><title>Altavan" +
                " AI</title><p>" + message + "</p>";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        java.io.OutputStream output = socket.getOutputStream();
        output.write(("HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Bad Request") +
                "\r\nConnection: close\r\nContent-Type: text/html; charset=utf-8\r\n" +
                "Cache-Control: no-store\r\nReferrer-Policy: no-referrer\r\n" +
                "Content-Security-Policy: default-src 'none'; frame-ancestors 'none'\r\n" +
                "Content-Length: " + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        output.write(bytes); output.flush();
    }
    /**
     * URL-encodes keys and values in map order, so spaces become "+". Used both for the authorize
     * query and for POST bodies.
     */
    static String form(Map<String,String> values) throws Exception {
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<String,String> entry : values.entrySet()) {
            if (encoded.length() > 0) encoded.append('&');
            encoded.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return encoded.toString();
    }
    /**
     * Compares UTF-8 bytes with MessageDigest.isEqual. A null on either side is unequal, even null
     * against null.
     */
    static boolean equal(String first, String second) {
        return first != null && second != null && MessageDigest.isEqual(
                first.getBytes(StandardCharsets.UTF_8), second.getBytes(StandardCharsets.UTF_8));
    }
    /**
     * 32 fresh random bytes, encoded with UserAiData.b64; used for state, nonce and the PKCE
     * verifier.
     */
    private static String random() {
        byte[] bytes = new byte[32]; new SecureRandom().nextBytes(bytes);
        return UserAiData.b64(bytes, true);
    }
    /**
     * closed is set before cancel(), so current() is false for the listener at once.
     */
    @Override public synchronized void close() { closed = true; cancel(); }
    interface Browser { void open(String uri) throws Exception; }
    /**
     * Holds endpoints that passed validateMetadata; the private constructor keeps creation inside
     * this class.
     */
    static final class Metadata {
        final MetadataEndpoint jwks; final MetadataEndpoint revocation;
        private Metadata(MetadataEndpoint jwks, MetadataEndpoint revocation) {
            this.jwks = jwks; this.revocation = revocation;
        }
    }
    static final class MetadataEndpoint {
        final String address;
        private MetadataEndpoint(String address) { this.address = address; }
    }
    /**
     * complete() runs on the listener thread before the status becomes complete; if it throws, the
     * attempt fails with that error.
     */
    interface Completion { void complete(Pending pending, Map<String,Object> account) throws Exception;
        void failed(Pending pending, UserAiProtocol.Fault failure); }
    /**
     * A single sign-in attempt with its own secrets, loopback server socket and 900000 ms (fifteen
     * minute) window; its operation cancellation shares that limit.
     */
    static final class Pending {
        final String id = UUID.randomUUID().toString(); final String state = random(),
                nonce = random(), verifier = random(), hostId, accountId, clientId, redirect;
        final long created = System.currentTimeMillis(), expires = created + 900_000L;
        final UserAiTransport.Cancellation operation = new UserAiTransport.Cancellation(900_000L);
        final ServerSocket server;
        /**
         * status is waiting, complete or failed. It changes only away from waiting, and message is
         * updated with it.
         */
        volatile String status = "waiting", message = "Complete sign-in in your browser, then return to Altavan.";
        Pending(String host, Map<String,Object> selected) throws Exception {
            hostId = host; accountId = selected == null ? null : UserAiData.str(selected, "id");
            clientId = selected == null ? "dynamic_agent_client" : UserAiData.required(selected, "clientId", 256);
            server = new ServerSocket();
            server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 4);
            server.setSoTimeout(1000);
            redirect = "http://127.0.0.1:" + server.getLocalPort() + "/auth/callback";
        }
        /**
         * Exposes only id, status, expiry and message; state, nonce and verifier are left out.
         */
        Map<String,Object> publicStatus() { return UserAiData.map("id", id, "status", status,
                "expiresAt", expires, "message", message); }
        /**
         * Cancels in-flight requests and closes the socket, ignoring a close error; repeat calls
         * come from several paths.
         */
        void close() { operation.cancel(); try { server.close(); } catch (java.io.IOException ignored) { } }
    }
}
