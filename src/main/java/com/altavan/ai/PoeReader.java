/*
 * Connects a client to Poe through a browser sign-in with a loopback redirect, then uses the
 * stored API key to send photos and a prompt to one fixed chat model and return its text. connect
 * creates an Attempt (a listening socket plus random state and verifier), opens the sign-in page,
 * and starts a daemon thread that runs awaitCallback and then finishAuthorization, which saves the
 * key through the Repository. status is polled to see the attempt's progress. read checks first
 * that the model is listed at zero cost and only then sends the completion, allowing one reading
 * at a time. All shared fields are guarded by this object's lock, while network and socket waits
 * run outside it, and each Cancellation field lets cancel, disconnect, erase or close abort the
 * wait in progress.
 */
package com.altavan.ai;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

final class PoeReader implements AutoCloseable {
    static final int REQUEST_LIMIT = 27_262_976;
    /**
     * Five minutes in milliseconds (5 × 60 × 1000 = 300,000); bounds both the attempt's expiresAt
     * and its Cancellation.
     */
    private static final long AUTH_LIFETIME = 5L * 60 * 1000;
    /**
     * Seven days in seconds (604,800); the ceiling for a key lifetime, multiplied by 1,000 when
     * expiresAt is stored.
     */
    private static final long KEY_LIFETIME = 7L * 24 * 60 * 60;
    /**
     * Thirty minutes in nanoseconds (1.8 × 10^12), compared against nanoTime, for how long a
     * requestId stays refused after it was used.
     */
    private static final long READ_ID_LIFETIME = 30L * 60 * 1_000_000_000L;
    private static final String MODEL = "gemma-4-31b";
    private static final String AUTH_FAILED = "The Poe connection could not be completed. Try connecting again.";
    /**
     * Cap on remembered request ids; a read is refused while this many unexpired ids are held.
     */
    private static final int MAX_READ_IDS = 256;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Every one of these keys must be present in the model's pricing object for hasZeroPrice to
     * accept it.
     */
    private static final List<String> PRICE_FIELDS = Arrays.asList("prompt", "completion", "image", "request", "input_cache_read", "input_cache_write");
    private static final List<String> KINDS = Arrays.asList("recipe", "receipt", "product");

    private final Repository repository;
    private final UserAiTransport transport;
    private final UserAiOAuth.Browser browser;
    private final LongSupplier nanoTime;
    /**
     * When set, connection() reports nothing even if the repository still loads a record; only a
     * successful save in finishAuthorization clears it.
     */
    private boolean localConnectionDisabled;
    /**
     * Maps requestId to the nanoTime deadline until which a repeat of that id is refused, whether
     * or not the first read succeeded.
     */
    private final Map<String, Long> attemptedUntil = new HashMap<>();
    /**
     * The one current sign-in attempt; background steps compare against it and give up once it has
     * been replaced or cleared.
     */
    private Attempt authorization;
    private UserAiTransport.Cancellation reading;
    /**
     * Tokens for the step of read in progress, kept so cancelReading can abort a blocked network
     * call from another thread.
     */
    private UserAiTransport.Cancellation catalogOperation;
    private UserAiTransport.Cancellation completionOperation;
    private boolean closed;

    /**
     * Storage for the single saved connection map with the keys "key", "expiresAt" and "clientId".
     */
    interface Repository {
        Map<String, Object> load() throws Exception;
        void save(Map<String, Object> connection) throws Exception;
        void erase() throws Exception;
    }

    PoeReader(Repository repository, UserAiTransport transport, UserAiOAuth.Browser browser) {
        this(repository, transport, browser, System::nanoTime);
    }

    /**
     * nanoTime is injectable so the request-id expiry can be driven by a supplied clock.
     */
    PoeReader(Repository repository, UserAiTransport transport, UserAiOAuth.Browser browser, LongSupplier nanoTime) {
        this.repository = repository;
        this.transport = transport;
        this.browser = browser;
        this.nanoTime = nanoTime;
    }

    /**
     * Accepts 8 to 256 characters of ASCII letters, digits, underscore or hyphen; null is
     * rejected.
     */
    static boolean validClientId(String value) { return value != null && value.matches("[A-Za-z0-9_-]{8,256}"); }

    /**
     * Builds the client-facing state; "supported" is false for an invalid id or after close, and
     * in that case no connection or attempt is reported.
     */
    synchronized Map<String, Object> status(String clientId) {
        boolean supported = validClientId(clientId) && !closed;
        Map<String, Object> result = UserAiData.map("ok", true, "protocolVersion", 1, "supported", supported, "connected", false);
        if (!supported) return result;
        Map<String, Object> record = connection(clientId);
        if (record != null) { result.put("connected", true); result.put("expiresAt", record.get("expiresAt")); }
        // Only the client that owns the attempt sees it, and a waiting attempt past its expiresAt
        // is failed here when status is polled, since nothing else may notice the deadline.
        if (authorization != null && clientId.equals(authorization.clientId)) {
            if (authorization.waiting() && authorization.expiresAt <= System.currentTimeMillis())
                failAttempt(authorization, "The Poe connection expired. Try connecting again.");
            result.put("authorization", authorization.snapshot());
        }
        return result;
    }

    /**
     * Returns the current status unchanged when closed, already connected, or when this client
     * already has a live waiting attempt; otherwise it replaces any attempt, including another
     * client's.
     */
    Map<String, Object> connect(String clientId) throws Exception {
        Attempt attempt;
        synchronized (this) {
            if (closed || !validClientId(clientId)) return status(clientId);
            if (connection(clientId) != null) return status(clientId);
            if (authorization != null && authorization.waiting() && authorization.expiresAt > System.currentTimeMillis() && clientId.equals(authorization.clientId))
                return status(clientId);
            // The Attempt constructor binds a socket, and an IOException from it leaves connect
            // after the old attempt has already been cancelled.
            cancelAuthorization();
            attempt = new Attempt(clientId);
            authorization = attempt;
        }
        try {
            // Opens the browser outside the lock; the attempt may be cancelled in the meantime, so
            // the callback thread starts only if it is still current and waiting.
            browser.open(attempt.address());
            synchronized (this) {
                if (authorization == attempt && attempt.waiting()) {
                    Thread thread = new Thread(() -> awaitCallback(attempt), "altavan-poe-callback");
                    thread.setDaemon(true);
                    thread.start();
                }
            }
        } catch (Exception failure) {
            // failAttempt has no effect if the attempt was already replaced or is no longer
            // waiting.
            synchronized (this) { failAttempt(attempt, "The Poe sign-in page could not open. Try connecting again."); }
        }
        return status(clientId);
    }

    /**
     * The clientId only chooses which status is returned; cancel, disconnect and erase act on
     * whatever attempt and reading are current.
     */
    synchronized Map<String, Object> cancel(String clientId) { cancelAuthorization(); return status(clientId); }

    synchronized Map<String, Object> disconnect(String clientId) throws Exception { clearConnection(); return status(clientId); }

    synchronized Map<String, Object> eraseLocal(String clientId) throws Exception { eraseLocal(); return status(clientId); }

    synchronized void eraseLocal() throws Exception { clearConnection(); attemptedUntil.clear(); }

    /**
     * Cancels any sign-in and reading, then disables the local connection before erasing, so a
     * failing erase still leaves connection() returning null.
     */
    private void clearConnection() throws Exception {
        cancelAuthorization(); cancelReading(); localConnectionDisabled = true; repository.erase();
    }

    @Override
    public synchronized void close() {
        closed = true; cancelAuthorization(); cancelReading();
    }

    /**
     * The flow is: validate input, register the reading under the lock, verify the price through
     * the models catalog, recheck expiry, send the completion, then map the reply to text or a
     * Fault. After each step readingToken.check() is called, so a reading that was cancelled ends
     * through the token rather than returning a result.
     */
    Map<String, Object> read(String clientId, Map<String, Object> request) throws Exception {
        if (!validClientId(clientId)) throw fault("unsupported", "poe-unavailable", "Poe is unavailable in this installation.");
        String requestId;
        byte[] body;
        try {
            requestId = UserAiData.id(request, "requestId");
            body = completionBody(request);
        } catch (IllegalArgumentException | UserAiProtocol.Fault ignored) {
            throw fault("invalid-input", "poe-invalid-photo", "Choose valid photos for the Poe reader and try again.");
        }
        Map<String, Object> connection; UserAiTransport.Cancellation readingToken;
        synchronized (this) {
            connection = connection(clientId);
            // body is overwritten before throwing here because the finally block below is not yet
            // in effect.
            if (connection == null) { Arrays.fill(body, (byte) 0); throw fault("authentication", "poe-disconnected", "Connect Poe on this device before reading a photo."); }
            long now = nanoTime.getAsLong();
            // Drops ids whose deadline has passed. The subtraction form keeps the comparison
            // correct when nanoTime wraps. For example, an id stored at now=0 has deadline 1.8e12,
            // so it is removed once now reaches 1.8e12.
            attemptedUntil.values().removeIf(value -> now - value >= 0);
            // A read is refused if another read is running, if this requestId was used within
            // thirty minutes, or if 256 ids are still held.
            if (reading != null || attemptedUntil.containsKey(requestId) || attemptedUntil.size() >= MAX_READ_IDS) {
                Arrays.fill(body, (byte) 0);
                throw fault("limit", "poe-reading-busy", "This Poe reading has already started, or another reading is still running.");
            }
            attemptedUntil.put(requestId, READ_ID_LIFETIME + now);
            // The outer token is given 100,000, which covers the 8,000 for the catalog and the
            // 90,000 for the completion that it wraps.
            reading = readingToken = new UserAiTransport.Cancellation(100_000);
        }
        try {
            UserAiTransport.Cancellation catalog = new UserAiTransport.Cancellation(8_000);
            // Each inner token is registered under the lock only after checking the outer one, so
            // a cancel never misses a token that was just created.
            synchronized (this) { readingToken.check(); catalogOperation = catalog; }
            UserAiTransport.Reply models;
            try { models = transport.requestPoe(UserAiTransport.PoeEndpoint.MODELS, null, null, catalog); }
            catch (Exception ignored) { readingToken.check(); throw fault("not-eligible", "poe-price-unverified", "The zero-point price could not be confirmed. Your photos were kept."); }
            finally { synchronized (this) { catalogOperation = null; } }
            if (models.status != 200 || !hasZeroPrice(models.bytes)) throw fault("not-eligible", "poe-price-unverified", "The zero-point price could not be confirmed. Your photos were kept.");
            UserAiTransport.Cancellation completion = new UserAiTransport.Cancellation(90_000);
            synchronized (this) {
                readingToken.check();
                // Expiry is checked again just before the key is sent, because the catalog request
                // may have taken several seconds.
                if (UserAiData.number(connection, "expiresAt", 0) <= System.currentTimeMillis()) throw fault("authentication", "poe-expired", "The Poe connection expired. Reconnect Poe to read a photo.");
                completionOperation = completion;
            }
            UserAiTransport.Reply reply;
            try { reply = transport.requestPoe(UserAiTransport.PoeEndpoint.COMPLETIONS, UserAiData.str(connection, "key"), body, completion); }
            catch (Exception failure) { completion.check(); throw failure; }
            // On a rejected key the stored record is erased only if it still equals the one used.
            // The authentication fault itself comes from completionText on the next line.
            if (reply.status == 401 || reply.status == 403) clearRevokedConnection(connection, readingToken);
            String text = completionText(reply);
            synchronized (this) { readingToken.check(); return UserAiData.map("ok", true, "protocolVersion", 1, "text", text); }
        } catch (UserAiProtocol.Fault failure) { readingToken.check(); throw failure; }
        catch (Exception failure) {
            readingToken.check();
            if (failure instanceof UserAiTransport.Expired || failure instanceof SocketTimeoutException) throw failure;
            throw fault("unavailable", "poe-unavailable", "Poe could not finish reading the photos. Your photos were kept.");
        } finally {
            // Clearing reading allows the next read. The encoded photos are then overwritten
            // whatever the outcome was.
            synchronized (this) { reading = null; catalogOperation = null; completionOperation = null; }
            Arrays.fill(body, (byte) 0);
        }
    }

    /**
     * Cancels the reading token and any active inner token; read's finally clears the fields
     * afterwards.
     */
    private void cancelReading() {
        if (reading != null) reading.cancel();
        if (catalogOperation != null) catalogOperation.cancel();
        if (completionOperation != null) completionOperation.cancel();
    }

    /**
     * Builds the chat-completions JSON with a single user message: each image becomes an image_url
     * part, followed by the prompt text, for the fixed MODEL, with at most 2,048 completion tokens
     * and tools disabled.
     */
    static byte[] completionBody(Map<String, Object> request) throws Exception {
        // Checks the request against exactly these field names before any of them is read.
        UserAiJson.fields(request, "action", "requestId", "kind", "prompt", "imageDataUrls");
        // kind only has to be one of KINDS; it does not change the body that is built.
        if (!KINDS.contains(UserAiData.str(request, "kind"))) throw new IllegalArgumentException();
        String prompt = UserAiData.required(request, "prompt", 12_000);
        // A prompt made only of whitespace is rejected even though it passed the required check.
        if (prompt.trim().isEmpty()) throw new IllegalArgumentException();
        List<Object> content = new ArrayList<>();
        for (Map<String, Object> image : UserAiProtocol.images(request.get("imageDataUrls")))
            content.add(UserAiData.map("type", "image_url", "image_url", UserAiData.map("url", image.get("url"))));
        content.add(UserAiData.map("type", "text", "text", prompt));
        return UserAiData.bytes(UserAiData.map("model", MODEL, "max_completion_tokens", 2_048, "tool_choice", "none",
                "messages", Arrays.asList(UserAiData.map("role", "user", "content", content))));
    }

    // The model must be listed exactly once, accept images, produce text and cost nothing.
    static boolean hasZeroPrice(byte[] body) {
        try {
            Map<String, Object> matching = null;
            // The catalog is parsed with a cap of 8,388,608, and any parse or shape error falls
            // through to the catch and counts as not free.
            for (Object item : UserAiData.list(UserAiData.parse(body, 8_388_608).get("data"))) {
                Map<String, Object> candidate = UserAiData.object(item);
                if (!MODEL.equals(UserAiData.str(candidate, "id"))) continue;
                // A second entry with the same id makes the listing ambiguous, so the model is
                // rejected.
                if (matching != null) return false;
                matching = candidate;
            }
            if (matching == null) return false;
            Map<String, Object> architecture = UserAiData.object(matching.get("architecture"));
            if (!UserAiData.list(architecture.get("input_modalities")).contains("image")
                    || !UserAiData.list(architecture.get("output_modalities")).contains("text")
                    || !UserAiData.list(matching.get("supported_endpoints")).contains("/v1/chat/completions")) return false;
            Map<String, Object> pricing = UserAiData.object(matching.get("pricing"));
            // "request" must be exactly the string "0.00". Every other price must be null or a
            // string such as "0", "0.0" or "0.000"; "0.01", "0." or a numeric 0 makes the model
            // fail the check.
            if (!pricing.keySet().containsAll(PRICE_FIELDS) || !"0.00".equals(pricing.get("request"))) return false;
            for (Object price : pricing.values())
                if (price == null || (price instanceof String && ((String) price).matches("0(?:\\.0+)?"))) continue;
                else return false;
            return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Maps HTTP statuses to Faults that carry httpStatus. A 200 reply must then contain exactly
     * one choice that ended with "stop" and has non-blank text of at most 80,000 characters after
     * trimming.
     */
    private static String completionText(UserAiTransport.Reply reply) throws Exception {
        if (reply.status == 401 || reply.status == 403) throw fault("authentication", "poe-authentication", "Poe did not accept this connection. Reconnect Poe and try again.", reply.status);
        if (reply.status == 402) throw fault("billing", "poe-points-required", "Poe could not run this reading without points.", reply.status);
        if (reply.status == 429) throw fault("limit", "poe-rate-limit", "Poe is limiting requests. Try reading later.", reply.status);
        if (reply.status != 200) throw fault("unavailable", "poe-response", "Poe could not finish this reading.", reply.status);
        List<Object> choices = UserAiData.list(reply.json().get("choices"));
        // A wrong number of choices throws IllegalArgumentException, which read turns into its
        // generic unavailable fault.
        if (choices.size() != 1) throw new IllegalArgumentException();
        Map<String, Object> choice = UserAiData.object(choices.get(0));
        // A "length" finish is reported apart from other failures because it means the text was
        // cut off.
        if ("length".equals(UserAiData.str(choice, "finish_reason"))) throw fault("limit", "poe-response-limit", "Poe reached its response limit. Try a shorter or more closely cropped photo.");
        String text = UserAiData.str(UserAiData.object(choice.get("message")), "content").trim();
        if (!"stop".equals(UserAiData.str(choice, "finish_reason")) || text.isEmpty() || text.length() > 80_000)
            throw fault("unavailable", "poe-empty-response", "Poe returned no complete editable text. Your photos were kept.");
        return text;
    }

    /**
     * Erases only if the stored record still equals the one the request used, so a connection
     * saved by a newer sign-in is kept; load and erase failures are ignored.
     */
    private synchronized void clearRevokedConnection(Map<String, Object> expected, UserAiTransport.Cancellation operation) throws IOException {
        operation.check();
        try { if (expected.equals(repository.load())) { localConnectionDisabled = true; repository.erase(); } }
        catch (Exception ignored) { }
    }

    /**
     * A record counts as a connection only if it belongs to this clientId, holds a well-formed key
     * and expires in the future; any load error means there is no connection.
     */
    private Map<String, Object> connection(String clientId) {
        if (closed || localConnectionDisabled || !validClientId(clientId)) return null;
        try {
            Map<String, Object> record = repository.load();
            if (record != null && clientId.equals(UserAiData.str(record, "clientId")) && validKey(UserAiData.str(record, "key"))
                    && UserAiData.number(record, "expiresAt", 0) > System.currentTimeMillis()) return record;
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * 16 to 1,024 printable ASCII characters with no space.
     */
    private static boolean validKey(String value) { return value.matches("[!-~]{16,1024}"); }

    /**
     * 32 random bytes from SecureRandom, base64-encoded; used for the attempt id, state and
     * verifier.
     */
    private static String random() {
        byte[] value = new byte[32]; RANDOM.nextBytes(value); return UserAiData.b64(value, true);
    }

    /**
     * Takes alternating names and values and keeps their order through the LinkedHashMap; the
     * count must be even.
     */
    private static String form(Object... values) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        for (int index = 0; index < values.length; index += 2) fields.put((String) values[index], (String) values[index + 1]);
        return UserAiOAuth.form(fields);
    }

    // Serves the loopback sign-in redirect until a matching callback arrives or the attempt ends.
    private void awaitCallback(Attempt attempt) {
        try {
            while (true) {
                // The accept timeout comes from the attempt's remaining budget, so the listener
                // stops waiting no later than the attempt would expire.
                attempt.listener.setSoTimeout(attempt.operation.remaining((int) AUTH_LIFETIME));
                try (Socket socket = attempt.listener.accept()) {
                    synchronized (this) {
                        if (authorization != attempt || !attempt.waiting()) return;
                        // The socket is published so that cancelAuthorization or failAttempt can
                        // close it and so abort a blocked read.
                        attempt.socket = socket;
                    }
                    Map<String, String> callback;
                    try {
                        socket.setSoTimeout(attempt.operation.remaining(3_000));
                        // Connections that are not from a loopback address, and callbacks whose
                        // state does not match, get a 400 reply and the loop accepts again.
                        if (!socket.getInetAddress().isLoopbackAddress())
                            throw new IOException();
                        // Each single-byte read first checks the attempt's token, so an expired or
                        // cancelled attempt stops parsing.
                        callback = UserAiOAuth.callback(new FilterInputStream(socket.getInputStream()) {
                            public int read() throws IOException { attempt.operation.check(); return super.read(); }
                        }, attempt.host);
                        if (!UserAiOAuth.equal(attempt.state, callback.get("state"))) throw new IOException();
                    } catch (Exception ignored) {
                        reply(socket, 400, "This Poe sign-in return did not match Altavan. You may close this tab."); continue;
                    }
                    finishAuthorization(attempt, callback, socket); return;
                } finally {
                    // Cleared in every case so that later cancels do not close a socket that is
                    // already finished.
                    synchronized (this) { attempt.socket = null; }
                }
            }
        } catch (Exception ignored) {
            // Reached on accept timeout or when the listener is closed by a cancel; failAttempt
            // does nothing if the attempt is no longer current.
            synchronized (this) { failAttempt(attempt, "The Poe connection expired or could not be completed. Try connecting again."); }
        } finally {
            close(attempt.listener);
        }
    }

    /**
     * Exchanges the authorization code and PKCE verifier at the token endpoint, checks the
     * returned api_key and lifetime, and saves the connection. Any failure marks the attempt
     * failed and sends a 400 page to the browser.
     */
    private void finishAuthorization(Attempt attempt, Map<String, String> callback, Socket socket) {
        try {
            String code = callback.get("code");
            // A provider error, a missing code, or one that is not 1 to 8,192 printable characters
            // stops the exchange before any network call.
            if (callback.containsKey("error") || code == null || !code.matches("[!-~]{1,8192}")) throw new IOException();
            byte[] content = form("grant_type", "authorization_code", "client_id", attempt.clientId,
                    "code", code, "redirect_uri", attempt.redirect, "code_verifier", attempt.verifier).getBytes(StandardCharsets.UTF_8);
            UserAiTransport.Reply reply = null;
            Map<String, Object> token;
            try {
                // The token call gets at most 12,000 of whatever budget the attempt has left, and
                // it is registered so that a cancel can abort it.
                UserAiTransport.Cancellation tokenOperation = new UserAiTransport.Cancellation(attempt.operation.remaining(12_000));
                synchronized (this) { attempt.operation.check(); attempt.tokenOperation = tokenOperation; }
                reply = transport.requestPoe(UserAiTransport.PoeEndpoint.TOKEN, null, content, tokenOperation);
                if (reply.status != 200) throw new IOException();
                token = UserAiData.parse(reply.bytes, 16_384);
            } finally { if (reply != null) Arrays.fill(reply.bytes, (byte) 0); Arrays.fill(content, (byte) 0); }
            String key = UserAiData.str(token, "api_key");
            // api_key_expires_in must be present. A null value means the seven-day default; any
            // other value must be a positive Long.
            if (!validKey(key) || !token.containsKey("api_key_expires_in")) throw new IOException();
            Object expiresIn = token.get("api_key_expires_in");
            if (expiresIn != null && (!(expiresIn instanceof Long) || (Long) expiresIn <= 0)) throw new IOException();
            // The lifetime is in seconds and capped at seven days. For example, 3,600 gives
            // expiresAt = now + 3,600,000 ms, while null gives now + 604,800,000 ms.
            long seconds = expiresIn == null ? KEY_LIFETIME : Math.min(KEY_LIFETIME, (Long) expiresIn);
            synchronized (this) {
                attempt.operation.check();
                // If the attempt was cancelled, replaced or closed during the exchange, nothing is
                // saved. The caller's try-with-resources then closes the socket without a reply.
                if (authorization != attempt || !attempt.waiting() || closed) return;
                repository.save(UserAiData.map("key", key, "expiresAt", System.currentTimeMillis() + seconds * 1_000, "clientId", attempt.clientId));
                // A new key re-enables connection(), which disconnect or revocation had disabled.
                localConnectionDisabled = false;
                attempt.status = "complete";
            }
            reply(socket, 200, "Poe is connected. Return to Altavan.");
        } catch (Exception ignored) {
            synchronized (this) {
                if (authorization == attempt && attempt.waiting()) { attempt.status = "failed"; attempt.message = AUTH_FAILED; }
            }
            reply(socket, 400, "The Poe connection could not be completed. Return to Altavan.");
        }
    }

    /**
     * Aborts the current attempt's wait and token call, closes its sockets so blocked threads wake
     * up, and forgets it; the attempt's own status is left as it was.
     */
    private void cancelAuthorization() {
        if (authorization != null) {
            authorization.operation.cancel();
            if (authorization.tokenOperation != null) authorization.tokenOperation.cancel();
            close(authorization.listener); close(authorization.socket); authorization = null;
        }
    }

    /**
     * Applies only to the current, still-waiting attempt, so late failures from a replaced or
     * finished attempt are ignored.
     */
    private void failAttempt(Attempt attempt, String message) {
        if (authorization != attempt || !attempt.waiting()) return;
        attempt.status = "failed"; attempt.message = message; attempt.operation.cancel();
        if (attempt.tokenOperation != null) attempt.tokenOperation.cancel();
        close(attempt.listener); close(attempt.socket);
    }

    private static void reply(Socket socket, int status, String message) {
        try { UserAiOAuth.reply(socket, status, message); } catch (IOException ignored) { }
    }
    private static void close(Closeable item) { if (item != null) try { item.close(); } catch (IOException ignored) { } }
    static UserAiProtocol.Fault fault(String kind, String code, String message) { return new UserAiProtocol.Fault(kind, code, message); }
    private static UserAiProtocol.Fault fault(String kind, String code, String message, int httpStatus) {
        return new UserAiProtocol.Fault(UserAiData.map("kind", kind, "code", code, "message", message, "httpStatus", httpStatus));
    }

    /**
     * State for one sign-in: a listener on a system-chosen port, the random id, state and
     * verifier, and a status that moves once from "waiting" to "complete" or "failed".
     */
    private static final class Attempt {
        final String id = random(), clientId, state = random(), verifier = random();
        final ServerSocket listener; final String redirect, host; final long expiresAt = System.currentTimeMillis() + AUTH_LIFETIME;
        final UserAiTransport.Cancellation operation = new UserAiTransport.Cancellation(AUTH_LIFETIME);
        UserAiTransport.Cancellation tokenOperation; Socket socket;
        String status = "waiting", message;
        Attempt(String clientId) throws IOException {
            this.clientId = clientId; listener = new ServerSocket();
            // Port 0 lets the system pick a free port with a backlog of 4; if binding fails the
            // socket is closed before the error is rethrown.
            try { listener.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127,0,0,1}), 0), 4); }
            catch (IOException failure) { close(listener); throw failure; }
            host = "localhost:" + listener.getLocalPort(); redirect = "http://" + host + "/auth/callback";
        }
        String address() throws Exception {
            // The PKCE challenge is the base64 SHA-256 of the ASCII verifier, sent with method
            // S256; only finishAuthorization sends the verifier itself.
            String challenge = UserAiData.b64(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)), true);
            return "https://poe.com/oauth/authorize?" + form("client_id", clientId, "redirect_uri", redirect,
                    "response_type", "code", "scope", "apikey:create", "code_challenge", challenge, "code_challenge_method", "S256", "state", state);
        }
        /**
         * Anything other than "waiting" is final: later failures and saves check this and do
         * nothing.
         */
        boolean waiting() { return "waiting".equals(status); }
        Map<String, Object> snapshot() {
            Map<String, Object> result = UserAiData.map("id", id, "status", status, "expiresAt", expiresAt);
            if (message != null) result.put("message", message); return result;
        }
    }
}
