/*
 * Serves a local HTTP endpoint that keeps a small, persisted list of AI provider accounts and uses
 * them to read recipe photos. serve checks that the request comes from the local app and parses
 * the JSON body, then handle dispatches on "action" to the connect, refresh, transcribe,
 * disconnect, erase and OAuth paths. One monitor guards the shared state: the loaded account map,
 * the epoch counter, the in-flight request registry and the closed flag. Network calls run outside
 * that monitor. Each operation records the epoch first and checks it again before writing, so a
 * disconnect, erase, new connection or close makes older operations drop their results. Stored
 * changes always clone the whole state, save it through the Repository and only then swap it in.
 */
package com.altavan.ai;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements UserAiOAuth.Completion so that the OAuth flow built in the constructor can hand
 * finished sign-ins back through complete.
 */
final class UserAiAccounts implements AutoCloseable, UserAiOAuth.Completion {
  /**
   * Persists the whole state map. A null result from load means nothing is stored yet, save
   * receives a complete replacement map, and erase removes it.
   */
  interface Repository {
    Map<String, Object> load() throws Exception;
    void save(Map<String, Object> value) throws Exception;
    void erase() throws Exception;
  }
  /**
   * Byte limit for POST bodies, checked against the declared length and again while reading: 24 *
   * 1,048,576 + 131,072 = 25,296,896 bytes.
   */
  private static final int MAX_BODY = 24 * 1024 * 1024 + 128 * 1024;
  /**
   * Guards state, epoch, closed, requests and usedRequests; every read or write of these fields
   * happens while holding it.
   */
  private final Object lock = new Object();
  /**
   * Holds one monitor per account id so that token refreshes for the same account run one at a
   * time. It is a concurrent map because token looks it up without holding lock.
   */
  private final Map<String, Object> refreshLocks = new ConcurrentHashMap<>();
  /**
   * In-flight operations keyed by operation or request id. register caps it at three entries, and
   * cancelOperations cancels and clears all of them.
   */
  private final Map<String, UserAiTransport.Cancellation> requests = new HashMap<>();
  /**
   * Request ids already used for transcription, in insertion order. Only the newest 256 are kept,
   * and a repeated id is refused instead of running a second paid call.
   */
  private final LinkedHashSet<String> usedRequests = new LinkedHashSet<>();
  private final Repository repository;
  private final UserAiTransport transport;
  private final UserAiOAuth oauth;
  /**
   * Stays null until load succeeds. eraseLocal resets it to null so that the next load reads the
   * repository again.
   */
  private Map<String, Object> state;
  /**
   * Generation counter that cancelOperations increments. Operations capture it at the start and
   * abort if it has moved by the time they want to write or answer.
   */
  private long epoch;
  private boolean closed;
  /**
   * Null until an erase finishes revoking. It is volatile because eraseLocal writes it outside
   * lock, while snapshot reads it under lock.
   */
  private volatile Boolean lastErasureRevoked;

  UserAiAccounts(Repository repository, UserAiTransport transport, UserAiOAuth.Browser browser) {
    this.repository = repository;
    this.transport = transport;
    // Passes this object as the completion target, so successful sign-ins arrive in complete.
    oauth = new UserAiOAuth(transport, browser, this);
  }

  /**
   * Callers hold lock. Loading is lazy. An empty repository yields a fresh version-1 state with a
   * random urn:uuid host id and no accounts, and it is saved before validation runs.
   */
  private void load() throws Exception {
    if (state != null) return;
    Map<String, Object> value = repository.load();
    if (value == null) {
      value = UserAiData.map("version", 1, "hostId", "urn:uuid:" + UUID.randomUUID(),
          "accounts", new ArrayList<>());
      repository.save(value);
    }
    // Rejects an unknown version, a malformed hostId, a non-list accounts value or more than 16
    // accounts. state stays null, so every later call fails the same way until the stored data
    // changes.
    if (UserAiData.number(value, "version", 0) != 1
        || !UserAiData.str(value, "hostId").matches("urn:uuid:[a-f0-9-]{36}")
        || !(value.get("accounts") instanceof List)
        || UserAiData.list(value.get("accounts")).size() > 16) {
      throw new IOException("Saved AI connections need to be reconnected.");
    }
    state = value;
  }

  private List<Object> accounts() {
    return UserAiData.list(state.get("accounts"));
  }

  /**
   * Returns the live map inside state, not a copy, so callers that change it clone it first. An
   * unknown id becomes an authentication fault.
   */
  private Map<String, Object> account(String id) throws UserAiProtocol.Fault {
    for (Object item : accounts()) {
      Map<String, Object> account = UserAiData.object(item);
      if (id.equals(account.get("id"))) return account;
    }
    throw new UserAiProtocol.Fault("authentication", "connection-missing",
        "Connect this AI account again before reading recipes.");
  }

  /**
   * Combines the operation's own cancellation check with the shared one: closed, or an epoch
   * different from the value captured at the start. lock is reentrant, so callers that already
   * hold it can call this too.
   */
  private void current(long expected, UserAiTransport.Cancellation operation) throws Exception {
    operation.check();
    synchronized (lock) {
      if (closed || epoch != expected) throw UserAiProtocol.cancelled();
    }
  }

  /**
   * Callers hold lock. Incrementing epoch first means an operation that misses the cancel signal
   * still fails at its next current check. Clearing the map frees all three register slots, and
   * later removals in finally blocks become no-ops.
   */
  private void cancelOperations() {
    epoch++;
    for (UserAiTransport.Cancellation operation : requests.values()) operation.cancel();
    requests.clear();
  }

  /**
   * Copy-on-write update: replaces the entry with the same id, or appends a new one if under 16
   * entries. Saving before assigning state means a failed save leaves the in-memory view as it
   * was.
   */
  private void saveAccount(Map<String, Object> account) throws Exception {
    Map<String, Object> next = UserAiData.cloneMap(state);
    List<Object> list = UserAiData.list(next.get("accounts"));
    boolean replaced = false;
    for (int index = 0; index < list.size(); index++) {
      if (account.get("id").equals(UserAiData.object(list.get(index)).get("id"))) {
        list.set(index, account);
        replaced = true;
        break;
      }
    }
    if (!replaced) {
      if (list.size() >= 16) throw new UserAiProtocol.Fault("invalid-input", "too-many-accounts",
          "Remove an unused AI connection before adding another account.");
      list.add(account);
    }
    repository.save(next);
    state = next;
  }

  /**
   * Builds the client view. Only id, provider, label, mode, flags and models are copied, so the
   * key, tokens and scopes are never returned.
   */
  private Map<String, Object> snapshot() throws Exception {
    synchronized (lock) {
      if (closed) throw UserAiProtocol.cancelled();
      load();
      List<Object> visible = new ArrayList<>();
      for (Object item : accounts()) {
        Map<String, Object> account = UserAiData.object(item);
        Map<String, Object> view = UserAiData.map("id", account.get("id"),
            "provider", account.get("provider"), "label", account.get("label"),
            "mode", account.get("mode"), "connected", Boolean.TRUE.equals(account.get("connected")),
            "canRead", Boolean.TRUE.equals(account.get("canRead")),
            "allowApiUsage", Boolean.TRUE.equals(account.get("allowApiUsage")),
            "models", account.get("models") instanceof List ? account.get("models") : new ArrayList<>());
        // retryAt, resetAt and resetKind are copied from lastError to the top level of the entry
        // whenever they are present.
        if (account.get("lastError") instanceof Map) {
          view.put("lastError", account.get("lastError"));
          for (String key : Arrays.asList("retryAt", "resetAt", "resetKind")) {
            if (UserAiData.object(account.get("lastError")).containsKey(key)) {
              view.put(key, UserAiData.object(account.get("lastError")).get(key));
            }
          }
        }
        visible.add(view);
      }
      Map<String, Object> result = UserAiProtocol.ok("supported", true,
          "accounts", visible, "photoKinds", Arrays.asList("receipt", "product"));
      UserAiOAuth.Pending pending = oauth.status();
      if (pending != null) result.put("authorization", pending.publicStatus());
      // The result of the last erase is reported on every snapshot until the next erase resets it
      // to null.
      if (lastErasureRevoked != null) {
        result.put("revocationConfirmed", lastErasureRevoked);
        if (!lastErasureRevoked) {
          result.put("message", "AI accounts were removed from this device. "
              + "ChatGPT did not confirm remote sign-out; you can also disconnect "
              + "Altavan in ChatGPT settings.");
        }
      }
      return result;
    }
  }

  /**
   * GET always returns the snapshot. POST needs an action of at most 64 characters. State is
   * loaded under lock before dispatch, so a load failure ends the request before any action runs.
   */
  Map<String, Object> handle(String method, Map<String, Object> body) throws Exception {
    if (method.equals("GET")) return snapshot();
    if (!method.equals("POST")) throw UserAiProtocol.invalid();
    String action = UserAiData.required(body, "action", 64);
    synchronized (lock) {
      if (closed) throw UserAiProtocol.cancelled();
      load();
    }
    switch (action) {
      case "start-chatgpt": {
        UserAiData.fields(body, "action", "accountId", "consent");
        Map<String, Object> hint = null;
        String host;
        // When an existing account id is given, a clone is passed to the authorization flow as a
        // hint, and only accounts whose provider is "chatgpt" are accepted.
        synchronized (lock) {
          if (body.containsKey("accountId")) {
            hint = UserAiData.cloneMap(account(UserAiData.id(body, "accountId")));
            if (!"chatgpt".equals(hint.get("provider"))) throw UserAiProtocol.invalid();
          }
          // The host id is read from the loaded state here and passed to oauth.start.
          host = UserAiData.str(state, "hostId");
        }
        return UserAiProtocol.ok("authorization", oauth.start(host, hint,
            Boolean.TRUE.equals(body.get("consent"))).publicStatus());
      }
      case "cancel-authorization":
        UserAiData.fields(body, "action", "authorizationId");
        // An authorizationId, if supplied, must match the pending attempt. Without one, whatever
        // attempt is pending gets cancelled.
        if (body.containsKey("authorizationId")) {
          UserAiOAuth.Pending pending = oauth.status();
          if (pending == null || !UserAiData.id(body, "authorizationId").equals(pending.id)) {
            throw UserAiProtocol.invalid();
          }
        }
        oauth.cancel();
        return snapshot();
      case "connect-api":
        return connect(body);
      case "disconnect":
        return disconnect(body);
      case "refresh-models":
        return refresh(body);
      case "transcribe":
        UserAiData.fields(body, "action", "accountId", "requestId", "images", "modelId");
        return transcribe(body, null);
      case "transcribe-photo": {
        // Any IllegalArgumentException from the field check is turned into the generic invalid
        // fault before the photo kind is parsed.
        try {
          UserAiData.fields(body, "action", "kind", "accountId", "requestId", "images");
        } catch (IllegalArgumentException error) {
          throw UserAiProtocol.invalid();
        }
        return transcribe(body, UserAiProtocol.PhotoKind.parse(UserAiData.str(body, "kind")));
      }
      // Only signals the matching operation. Its own finally block removes the registry entry, and
      // the reply says cancelled even when no such request was running.
      case "cancel-request": {
        UserAiData.fields(body, "action", "requestId");
        String request = UserAiData.id(body, "requestId");
        synchronized (lock) {
          UserAiTransport.Cancellation active = requests.get(request);
          if (active != null) active.cancel();
        }
        return UserAiProtocol.ok("requestId", request, "cancelled", true);
      }
      case "erase-accounts":
        UserAiData.fields(body, "action");
        eraseLocal();
        return snapshot();
      default:
        throw UserAiProtocol.invalid();
    }
  }

  /**
   * Only "gemini" or "claude" are accepted, with allowApiUsage explicitly true, and the key must
   * be 16 to 4096 characters from a restricted set. The model list is fetched outside lock, and
   * nothing is stored unless it is non-empty.
   */
  private Map<String, Object> connect(Map<String, Object> body) throws Exception {
    UserAiData.fields(body, "action", "provider", "key", "allowApiUsage");
    String provider = UserAiData.required(body, "provider", 16);
    if (!Arrays.asList("gemini", "claude").contains(provider)
        || !Boolean.TRUE.equals(body.get("allowApiUsage"))) {
      throw new UserAiProtocol.Fault("invalid-input", "api-permission-required",
          "Confirm that Altavan may use this account's API allowance or billing "
              + "before connecting it.");
    }
    String key = UserAiData.required(body, "key", 4096);
    if (key.length() < 16 || !key.matches("[A-Za-z0-9_./+:-]{16,4096}")) throw UserAiProtocol.invalid();
    UserAiTransport.Cancellation operation = new UserAiTransport.Cancellation(30000);
    String operationId = "connect_" + UUID.randomUUID();
    long expected;
    synchronized (lock) {
      expected = epoch;
      // Registering counts this check against the limit of three concurrent operations and lets
      // disconnect, erase or close cancel it.
      register(operationId, operation);
    }
    try {
      Map<String, Object> account = UserAiData.map("id", UUID.randomUUID().toString(),
          "provider", provider, "label", provider.equals("gemini") ? "Gemini API" : "Claude API",
          "mode", "api-key", "key", key, "connected", true, "allowApiUsage", true);
      List<Object> models = models(account, operation);
      if (models.isEmpty()) {
        throw new UserAiProtocol.Fault("not-eligible", "no-image-models",
            "This account did not provide an available recipe-reading model. "
                + "The previous connection is kept.");
      }
      account.put("models", models);
      account.put("canRead", true);
      // A disconnect, erase or other connection made during the model fetch moves the epoch, and
      // current then throws before anything is saved.
      synchronized (lock) {
        current(expected, operation);
        // Reuses the id of an existing account with the same provider, so saveAccount replaces it
        // and never adds a second entry for that provider.
        for (Object item : accounts()) {
          if (provider.equals(UserAiData.object(item).get("provider"))) {
            account.put("id", UserAiData.object(item).get("id"));
            break;
          }
        }
        saveAccount(account);
        // Incrementing the epoch after saving abandons any operation still using the previous
        // credentials for this provider.
        cancelOperations();
      }
      return snapshot();
    } finally {
      // Always unregisters and cancels, on success, fault or cancellation alike.
      synchronized (lock) {
        requests.remove(operationId);
      }
      operation.cancel();
    }
  }

  /**
   * Reloads the model list for one account. For "chatgpt", token is called first and may refresh
   * credentials. After the fetch the account is read from state again, and only models, canRead
   * and lastError are changed, so concurrent edits are kept. Faults go through remember.
   */
  private Map<String, Object> refresh(Map<String, Object> body) throws Exception {
    UserAiData.fields(body, "action", "accountId");
    String id = UserAiData.id(body, "accountId");
    UserAiTransport.Cancellation operation = new UserAiTransport.Cancellation(30000);
    String operationId = "models_" + UUID.randomUUID();
    long expected;
    Map<String, Object> account;
    synchronized (lock) {
      expected = epoch;
      account = UserAiData.cloneMap(account(id));
      register(operationId, operation);
    }
    try {
      if (!Boolean.TRUE.equals(account.get("connected"))) {
        throw new UserAiProtocol.Fault("authentication", "sign-in-required",
            "Connect this AI account again.");
      }
      account = token(account, expected, operation);
      List<Object> models = models(account, operation);
      synchronized (lock) {
        current(expected, operation);
        Map<String, Object> updated = UserAiData.cloneMap(account(id));
        updated.put("models", models);
        updated.put("canRead", allowed(updated) && !models.isEmpty());
        updated.remove("lastError");
        saveAccount(updated);
      }
      return snapshot();
    } catch (UserAiProtocol.Fault error) {
      remember(id, expected, error);
      throw error;
    } finally {
      synchronized (lock) {
        requests.remove(operationId);
      }
      operation.cancel();
    }
  }

  /**
   * Non-chatgpt accounts need connected and allowApiUsage. "chatgpt" accounts need both scopes in
   * the space-separated "scopes" string. For example, "openid resource.invoke
   * chatgpt.tokens.use.direct" passes, and a missing scopes string gives an empty set and false.
   */
  private static boolean allowed(Map<String, Object> account) {
    if (!Boolean.TRUE.equals(account.get("connected"))) return false;
    if (!"chatgpt".equals(account.get("provider"))) return Boolean.TRUE.equals(account.get("allowApiUsage"));
    Set<String> scopes = new HashSet<>(Arrays.asList(UserAiData.str(account, "scopes").split(" +")));
    return scopes.contains("chatgpt.tokens.use.direct") && scopes.contains("resource.invoke");
  }

  /**
   * Callers hold lock. With three operations already registered, the fourth gets a request-busy
   * fault and nothing is added.
   */
  private void register(String operationId, UserAiTransport.Cancellation operation)
      throws UserAiProtocol.Fault {
    if (requests.size() >= 3) throw new UserAiProtocol.Fault("unavailable", "request-busy",
        "Another AI connection check or reading is still running. Wait for it to finish.");
    requests.put(operationId, operation);
  }

  /**
   * kind is non-null only for transcribe-photo, which is limited to "chatgpt". With no modelId the
   * first listed model is used; otherwise the id must match exactly and pass
   * UserAiProtocol.modelId. The request id is recorded before any network call, so retrying with
   * the same id is refused even after a failure.
   */
  private Map<String, Object> transcribe(Map<String, Object> body, UserAiProtocol.PhotoKind kind)
      throws Exception {
    String id = UserAiData.id(body, "accountId");
    String operationId = UserAiData.id(body, "requestId");
    List<Map<String, Object>> images = UserAiProtocol.images(body.get("images"));
    UserAiTransport.Cancellation operation = new UserAiTransport.Cancellation(120000);
    long expected;
    Map<String, Object> account;
    String model = null;
    synchronized (lock) {
      expected = epoch;
      account = UserAiData.cloneMap(account(id));
      if (kind != null && !"chatgpt".equals(account.get("provider"))) {
        throw UserAiProtocol.invalid();
      }
      if (!allowed(account) || !Boolean.TRUE.equals(account.get("canRead"))) {
        throw new UserAiProtocol.Fault("authentication", "reading-not-authorized",
            kind == null ? "This account has not authorized recipe reading. "
                + "Connect an eligible account first."
                : "This account has not authorized photo reading. "
                    + "Connect an eligible ChatGPT plan first.");
      }
      String requestedModel = body.containsKey("modelId")
          ? UserAiData.required(body, "modelId", 160) : null;
      for (Object item : UserAiData.list(account.get("models"))) {
        String candidate = UserAiData.str(UserAiData.object(item), "id");
        if (requestedModel == null || requestedModel.equals(candidate)) {
          model = candidate;
          break;
        }
      }
      if (model == null || !UserAiProtocol.modelId(model)) {
        throw new UserAiProtocol.Fault("invalid-input", "model-not-available",
            "Choose an available model from this account's current list.");
      }
      // Replay check: the same requestId cannot start a second reading while it is among the last
      // 256 ids.
      if (usedRequests.contains(operationId)) {
        throw new UserAiProtocol.Fault("invalid-input", "request-already-used",
            "This reading request was already started. Start a fresh retry to avoid duplicate AI usage.");
      }
      register(operationId, operation);
      // LinkedHashSet iterates in insertion order, so trimming removes the oldest ids first, and
      // adding the 257th id evicts the first.
      usedRequests.add(operationId);
      while (usedRequests.size() > 256) usedRequests.remove(usedRequests.iterator().next());
    }
    try {
      // Refreshing may change the granted scopes, so allowed is checked again after token.
      account = token(account, expected, operation);
      current(expected, operation);
      if (!allowed(account)) {
        throw new UserAiProtocol.Fault("not-eligible", "plan-usage-not-granted",
            kind == null
                ? "ChatGPT did not grant permission to read recipes with this plan. "
                    + "Connect an eligible account or choose another connection."
                : "ChatGPT did not grant permission to read photos with this plan. "
                    + "Connect an eligible ChatGPT account.");
      }
      String provider = UserAiData.str(account, "provider");
      Map<String, Object> requestBody = UserAiProtocol.request(provider, model, images, kind);
      // For "gemini" the model id is placed in the URL path, which relies on the modelId check
      // made while holding lock.
      String endpoint = provider.equals("chatgpt")
          ? "https://api.openai.com/v1/responses"
          : provider.equals("gemini")
          ? "https://generativelanguage.googleapis.com/v1beta/models/"
              + model + ":generateContent"
          : "https://api.anthropic.com/v1/messages";
      UserAiTransport.Reply reply = transport.request("POST", endpoint, headers(account, true),
          UserAiData.bytes(requestBody), 4 * 1024 * 1024, operation);
      Map<String, Object> extracted = UserAiProtocol.reading(provider, reply);
      // The success reply is built while holding lock and after current, so a reading that
      // finishes after a disconnect or erase is never returned. A success also clears lastError.
      synchronized (lock) {
        current(expected, operation);
        Map<String, Object> updated = UserAiData.cloneMap(account(id));
        updated.remove("lastError");
        saveAccount(updated);
        return UserAiProtocol.ok("requestId", operationId, "text", extracted.get("text"),
            "modelId", extracted.get("modelId"), "provider", provider, "accountId", id);
      }
    } catch (UserAiProtocol.Fault error) {
      remember(id, expected, error);
      throw error;
    } finally {
      synchronized (lock) {
        requests.remove(operationId);
      }
      operation.cancel();
    }
  }

  /**
   * Records a fault only if the epoch is unchanged. Authentication faults also mark the account
   * disconnected and drop its tokens. Failures here, including a missing account, are swallowed so
   * the caller still rethrows the original fault.
   */
  private void remember(String id, long expected, UserAiProtocol.Fault error) {
    synchronized (lock) {
      if (closed || expected != epoch) return;
      try {
        Map<String, Object> account = UserAiData.cloneMap(account(id));
        account.put("lastError", error.error);
        if (UserAiData.str(error.error, "kind").equals("authentication")) {
          account.put("canRead", false);
          account.put("connected", false);
          account.remove("accessToken");
          account.remove("refreshToken");
          account.remove("idToken");
        }
        saveAccount(account);
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Returns an empty list for accounts that are not allowed. It reads up to four pages, skips
   * repeated ids and stops at 200 models.
   */
  private List<Object> models(Map<String, Object> account, UserAiTransport.Cancellation operation)
      throws Exception {
    String provider = UserAiData.str(account, "provider");
    if (!allowed(account)) return new ArrayList<>();
    String base = provider.equals("chatgpt") ? "https://api.openai.com/v1/models"
        : provider.equals("gemini")
        ? "https://generativelanguage.googleapis.com/v1beta/models?pageSize=1000"
        : "https://api.anthropic.com/v1/models?limit=100";
    String url = base;
    List<Object> models = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    for (int page = 0; page < 4; page++) {
      operation.check();
      UserAiTransport.Reply reply = transport.request("GET", url, headers(account, false),
          null, 1024 * 1024, operation);
      if (reply.status != 200) throw UserAiProtocol.failure(provider, reply);
      Map<String, Object> body = reply.json();
      for (Object item : UserAiProtocol.models(provider, body)) {
        String id = UserAiData.str(UserAiData.object(item), "id");
        if (seen.add(id)) models.add(item);
        if (models.size() >= 200) return models;
      }
      // "gemini" pages through nextPageToken, and "claude" uses last_id while has_more is true.
      // "chatgpt" always stops after one page. For example, a "claude" page with has_more and
      // last_id "m5" leads to base + "&after_id=m5".
      String next = provider.equals("gemini") ? UserAiData.str(body, "nextPageToken")
          : provider.equals("claude") && Boolean.TRUE.equals(body.get("has_more"))
          ? UserAiData.str(body, "last_id") : "";
      if (next.isEmpty()) break;
      // A continuation token longer than 512 characters ends the listing with an unavailable fault
      // instead of building a very long URL.
      if (next.length() > 512) throw UserAiProtocol.unavailable();
      url = base + (provider.equals("gemini") ? "&pageToken=" : "&after_id=")
          + URLEncoder.encode(next, "UTF-8");
    }
    return models;
  }

  /**
   * stream is true only for the transcription POST. It adds a JSON Content-Type and, for
   * "chatgpt", asks for an event stream. Credentials come from accessToken for "chatgpt" and from
   * the stored key for the other providers.
   */
  private Map<String, String> headers(Map<String, Object> account, boolean stream) {
    String provider = UserAiData.str(account, "provider");
    Map<String, String> headers = new LinkedHashMap<>();
    headers.put("Accept", stream && provider.equals("chatgpt")
        ? "text/event-stream" : "application/json");
    if (stream) headers.put("Content-Type", "application/json");
    if (provider.equals("chatgpt")) {
      headers.put("Authorization", "Bearer " + UserAiData.str(account, "accessToken"));
    } else if (provider.equals("gemini")) {
      headers.put("x-goog-api-key", UserAiData.str(account, "key"));
    } else {
      headers.put("x-api-key", UserAiData.str(account, "key"));
      headers.put("anthropic-version", "2023-06-01");
    }
    return headers;
  }

  /**
   * Non-chatgpt accounts are returned unchanged. putIfAbsent makes every caller for an id share
   * one monitor, and the account is read from state again inside it, so a second caller sees the
   * tokens the first one saved instead of refreshing again.
   */
  private Map<String, Object> token(Map<String, Object> account, long expected,
      UserAiTransport.Cancellation operation) throws Exception {
    if (!"chatgpt".equals(account.get("provider"))) return account;
    String id = UserAiData.str(account, "id");
    Object newLock = new Object();
    Object registeredLock = refreshLocks.putIfAbsent(id, newLock);
    synchronized (registeredLock != null ? registeredLock : newLock) {
      Map<String, Object> current;
      synchronized (lock) {
        current(expected, operation);
        current = UserAiData.cloneMap(account(id));
      }
      if (!Boolean.TRUE.equals(current.get("connected"))) {
        throw new UserAiProtocol.Fault("authentication", "sign-in-required",
            "Connect this ChatGPT account again.");
      }
      long now = System.currentTimeMillis();
      long expires = UserAiData.number(current, "expiresAt", 0);
      long earliest = UserAiData.number(current, "earliestRefreshAt", 0);
      // A token expiring more than 60 s from now is used as-is. With expiresAt at now + 90,000 it
      // returns at once; at now + 30,000 it goes on toward a refresh.
      if (expires > now + 60000) return current;
      // While earliestRefreshAt is still in the future, a token that has not yet expired is used
      // anyway. An already expired one fails with retryAt set to that time.
      if (earliest > now) {
        if (expires <= now) {
          throw new UserAiProtocol.Fault(UserAiData.map("kind", "unavailable",
              "code", "refresh_not_ready", "provider", "chatgpt",
              "retryAt", earliest,
              "message", "ChatGPT has not yet allowed this connection to renew. "
                  + "Wait a moment or use another connected account."));
        }
        return current;
      }
      // Without a stored refresh token the only way forward is a new sign-in, reported as an
      // authentication fault.
      String refresh = UserAiData.str(current, "refreshToken");
      if (refresh.isEmpty()) {
        throw new UserAiProtocol.Fault("authentication", "sign-in-required",
            "ChatGPT needs another sign-in to renew this account.");
      }
      // Discovery metadata is fetched before the token call, because its jwks location is needed
      // to check any returned id_token.
      UserAiOAuth.Metadata discovery = oauth.metadata(operation);
      Map<String, String> form = new LinkedHashMap<>();
      form.put("grant_type", "refresh_token");
      form.put("client_id", UserAiData.str(current, "clientId"));
      form.put("refresh_token", refresh);
      form.put("resource", UserAiOAuth.RESOURCE);
      UserAiTransport.Reply reply = transport.request("POST",
          UserAiOAuth.TOKEN,
          Collections.singletonMap("Content-Type", "application/x-www-form-urlencoded"),
          UserAiOAuth.form(form).getBytes(StandardCharsets.UTF_8), 128 * 1024, operation);
      if (reply.status != 200) throw UserAiProtocol.failure("chatgpt", reply);
      Map<String, Object> tokens = reply.json();
      String accessToken = UserAiData.required(tokens, "access_token", 32 * 1024);
      String nextRefresh = UserAiData.required(tokens, "refresh_token", 32 * 1024);
      long expiresIn = UserAiData.number(tokens, "expires_in", 0);
      // expires_in must be 1 to 86,400 seconds and token_type must be Bearer in any letter case;
      // anything else is reported as unavailable.
      if (expiresIn <= 0 || expiresIn > 86400
          || !"Bearer".equalsIgnoreCase(UserAiData.str(tokens, "token_type"))) {
        throw UserAiProtocol.unavailable();
      }
      // The returned id_token is validated against the fetched keys, and its sub must equal the
      // stored subject. A mismatch throws SecurityException, which serve reports as unavailable.
      if (tokens.containsKey("id_token")) {
        UserAiTransport.Reply keys = transport.requestDiscovered("GET", discovery.jwks,
            Collections.singletonMap("Accept", "application/json"), null, 256 * 1024, operation);
        if (keys.status != 200) throw UserAiProtocol.unavailable();
        if (!UserAiOAuth.equal(UserAiData.str(UserAiOAuth.validateIdToken(
            UserAiData.required(tokens, "id_token", 64 * 1024),
            UserAiData.str(current, "clientId"), null, System.currentTimeMillis() - 120000,
            keys.json(), System.currentTimeMillis()), "sub"),
            UserAiData.str(current, "subject"))) throw new SecurityException();
        current.put("idToken", tokens.get("id_token"));
      }
      current.put("accessToken", accessToken);
      current.put("refreshToken", nextRefresh);
      // expires_in is in seconds, so expires_in = 3600 stores now + 3,600,000 ms.
      current.put("expiresAt", System.currentTimeMillis() + expiresIn * 1000);
      UserAiOAuth.updateEarliestRefresh(current, tokens, true);
      // Scopes are replaced only when the reply includes scope; otherwise the earlier grant is
      // kept.
      if (tokens.containsKey("scope")) {
        current.put("scopes", UserAiData.required(tokens, "scope", 2048));
      }
      current.put("canRead", allowed(current) && !UserAiData.list(current.get("models")).isEmpty());
      // The refreshed tokens are stored only if the epoch is unchanged. The caller receives this
      // updated copy.
      synchronized (lock) {
        current(expected, operation);
        saveAccount(current);
      }
      return current;
    }
  }

  /**
   * Called by the authorization flow with the new account. The attempt must still be current both
   * before and after the model listing, which runs outside lock using the attempt's own operation.
   * Saving also increments the epoch, which abandons work that used older credentials.
   */
  @Override
  public void complete(UserAiOAuth.Pending attempt, Map<String, Object> account) throws Exception {
    long expected;
    synchronized (lock) {
      if (closed || !oauth.current(attempt)) throw UserAiProtocol.cancelled();
      load();
      expected = epoch;
    }
    if (Boolean.TRUE.equals(account.get("canRead"))) {
      List<Object> models = models(account, attempt.operation);
      account.put("models", models);
      account.put("canRead", !models.isEmpty());
    }
    synchronized (lock) {
      if (closed || epoch != expected || !oauth.current(attempt)) throw UserAiProtocol.cancelled();
      saveAccount(account);
      cancelOperations();
    }
  }

  /**
   * A failed attempt leaves the stored accounts untouched.
   */
  @Override
  public void failed(UserAiOAuth.Pending attempt, UserAiProtocol.Fault error) {}

  /**
   * Cancels any pending authorization and all operations. A "chatgpt" entry stays as a
   * disconnected placeholder with tokens, error and models removed, while other providers are
   * deleted. Revocation runs after lock is released, using the copy taken before the change.
   */
  private Map<String, Object> disconnect(Map<String, Object> body) throws Exception {
    UserAiData.fields(body, "action", "accountId");
    String id = UserAiData.id(body, "accountId");
    Map<String, Object> previous;
    synchronized (lock) {
      previous = UserAiData.cloneMap(account(id));
      oauth.cancel();
      cancelOperations();
      Map<String, Object> next = UserAiData.cloneMap(state);
      List<Object> list = UserAiData.list(next.get("accounts"));
      for (Iterator<Object> iterator = list.iterator(); iterator.hasNext();) {
        Map<String, Object> account = UserAiData.object(iterator.next());
        if (!id.equals(account.get("id"))) continue;
        if ("chatgpt".equals(account.get("provider"))) {
          account.remove("accessToken");
          account.remove("refreshToken");
          account.remove("idToken");
          account.remove("lastError");
          account.put("models", new ArrayList<>());
          account.put("connected", false);
          account.put("canRead", false);
        } else {
          iterator.remove();
          break;
        }
      }
      repository.save(next);
      state = next;
    }
    boolean revoked;
    UserAiTransport.Cancellation operation = new UserAiTransport.Cancellation(8000);
    try {
      revoked = oauth.revoke(previous, operation);
    } finally {
      operation.cancel();
    }
    // A fresh snapshot is returned, with the revocation outcome added to it.
    Map<String, Object> result = snapshot();
    result.put("revocationConfirmed", revoked);
    if (!revoked) {
      result.put("message", "Disconnected on this device. "
          + "ChatGPT did not confirm remote sign-out; you can also disconnect "
          + "Altavan in ChatGPT settings.");
    }
    return result;
  }

  /**
   * Copies the "chatgpt" accounts that hold a refresh token, then erases the repository and clears
   * every cache. Because state becomes null, the next load creates a new state with a new hostId.
   * Revocation runs outside lock, and a single unconfirmed revocation makes the overall result
   * false.
   */
  void eraseLocal() throws Exception {
    List<Map<String, Object>> previous = new ArrayList<>();
    synchronized (lock) {
      load();
      for (Object item : accounts()) {
        Map<String, Object> account = UserAiData.object(item);
        if ("chatgpt".equals(account.get("provider"))
            && !UserAiData.str(account, "refreshToken").isEmpty()) {
          previous.add(UserAiData.cloneMap(account));
        }
      }
      oauth.cancel();
      cancelOperations();
      repository.erase();
      state = null;
      usedRequests.clear();
      refreshLocks.clear();
      // Resetting to null while revocation runs means snapshot shows no outcome instead of the
      // previous erase's result.
      lastErasureRevoked = null;
    }
    boolean revoked = true;
    UserAiTransport.Cancellation operation = new UserAiTransport.Cancellation(8000);
    try {
      for (Map<String, Object> account : previous) {
        if (!oauth.revoke(account, operation)) revoked = false;
      }
    } finally {
      operation.cancel();
      // Tokens are removed from the copies and the outcome is published even when revoke throws.
      for (Map<String, Object> account : previous) {
        account.remove("refreshToken");
        account.remove("accessToken");
        account.remove("idToken");
      }
      lastErasureRevoked = revoked;
    }
  }

  static boolean authorized(Map<String, String> headers, String method) {
    if (!"1".equals(headers.get("x-altavan-user-ai"))
        || !"127.0.0.1:3093".equals(headers.get("host"))) return false;
    for (String name : headers.keySet()) {
      if (name.equals("forwarded") || name.equals("x-real-ip")
          || name.startsWith("x-forwarded-") || name.equals("x-altavan-lan-token")) {
        return false;
      }
    }
    String origin = headers.get("origin");
    String site = headers.get("sec-fetch-site");
    if (site != null && !site.equals("same-origin")) return false;
    if (origin != null) return origin.equals(AppPolicy.ORIGIN);
    if (!method.equals("GET")) return false;
    // A missing or malformed Referer makes the URI constructor throw, which is caught and means
    // not authorized.
    try {
      URI referer = new URI(headers.get("referer"));
      return "http".equals(referer.getScheme()) && "127.0.0.1".equals(referer.getHost())
          && referer.getPort() == 3093 && referer.getRawUserInfo() == null;
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * Returns false only when the path is not this endpoint, leaving the request to other handlers.
   * Otherwise it always writes a response and returns true. Faults are sent as JSON bodies with
   * status 200, and only authorization failures get 403.
   */
  boolean serve(LanHttpFraming.Request request, InputStream input, OutputStream output)
      throws Exception {
    URI uri = new URI(request.target);
    if (!"/api/user-ai".equals(uri.getPath())) return false;
    // getPath decodes percent escapes and getRawPath does not, so an encoded spelling of the path
    // reaches here and gets 403 instead of falling through.
    if (uri.getRawQuery() != null || !uri.getRawPath().equals("/api/user-ai")
        || !authorized(request.headers, request.method)) {
      NativeKitchenAssets.json(output, 403, UserAiData.json(
          new UserAiProtocol.Fault("authentication", "local-app-required",
              "AI accounts can only be used by the installed Altavan app.").body()), request.method);
      return true;
    }
    // The epoch is captured before handling so that the reply can be checked against it
    // afterwards.
    long responseEpoch;
    synchronized (lock) {
      responseEpoch = epoch;
    }
    Map<String, Object> response;
    try {
      Map<String, Object> body = UserAiData.map();
      if (request.method.equals("POST")) {
        String type = request.headers.get("content-type");
        // Matching is done on the lower-cased type, so "application/json; charset=UTF-8" is
        // accepted and "text/plain" is rejected.
        if (type == null || !type.toLowerCase(Locale.ROOT)
            .matches("application/json(;\\s*charset=utf-8)?") || request.length > MAX_BODY) {
          throw UserAiProtocol.invalid();
        }
        UserAiTransport.Cancellation operation = new UserAiTransport.Cancellation(30000);
        body = UserAiData.parse(UserAiData.read(request.body(input), MAX_BODY, operation), MAX_BODY);
      }
      // Faults, bad input, cancellation, timeouts and any other exception are mapped to protocol
      // fault bodies below, so no exception escapes after the path has matched.
      response = handle(request.method, body);
    } catch (UserAiProtocol.Fault error) {
      response = error.body();
    } catch (IllegalArgumentException error) {
      response = UserAiProtocol.invalid().body();
    } catch (UserAiTransport.Cancelled error) {
      response = UserAiProtocol.cancelled().body();
    } catch (InterruptedIOException error) {
      response = new UserAiProtocol.Fault("unavailable", "reading-timeout",
          "The AI service did not finish in time. Your photos are kept; try another connection or retry later.").body();
    } catch (Exception error) {
      response = UserAiProtocol.unavailable().body();
    }
    synchronized (lock) {
      // A reading that started before a disconnect, erase or close is replaced by a cancelled
      // reply, even if it finished.
      if (response.containsKey("text") && (closed || epoch != responseEpoch)) {
        response = UserAiProtocol.cancelled().body();
      }
      NativeKitchenAssets.json(output, 200, UserAiData.json(response), request.method);
    }
    return true;
  }

  @Override
  public void close() {
    synchronized (lock) {
      closed = true;
      oauth.close();
      cancelOperations();
    }
  }
}
