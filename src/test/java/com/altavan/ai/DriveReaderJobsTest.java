/*
 * Drives DriveReaderJobs through its POST and GET handler against a scripted Drive transport, an
 * Authorization that records each call, and a Repository that round-trips state through JSON. The
 * jobs run their work on the given single-thread executor, so a test waits for a reading by
 * running an empty task after it. The Drive fields unauthorized, hold and doc let a test make the
 * about call fail, block that call, or see whether the temporary document still exists.
 * Auth.refreshed decides whether a token refresh is ever answered. Tests cover token refresh,
 * input checks, cancelling, a leftover document from an earlier session, and erasing local data.
 */
package com.altavan.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;

/** DriveReaderJobs against an in-memory Drive, store and Google authorization. */
public class DriveReaderJobsTest {
  /**
   * A valid image for a reading: refusesBadInputAndASecondReading shows that a gif data URL, or
   * this string given in place of a list, is refused, while this value in a list passes.
   */
  static final String JPEG = "data:image/jpeg;base64,"
      + Base64.getEncoder().encodeToString(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});

  /** Drive as the protocol calls it: about, create (echoing the uploaded metadata), get, export, delete, 404. */
  static final class Drive implements DriveReaderProtocol.Transport {
    /**
     * Every token sent with an about call, in order; it is synchronized because the reading's
     * thread appends while the test thread polls it.
     */
    final List<String> tokens = java.util.Collections.synchronizedList(new ArrayList<>());
    /**
     * When set, each about call blocks for up to 10 s until the test counts it down, so a reading
     * can be caught mid-call; it is volatile because the test sets it from its own thread.
     */
    volatile CountDownLatch hold;
    /**
     * The number of about calls still to answer 401; because of the post-decrement, a value of 1
     * fails only the next call, after which the field goes negative and later calls succeed.
     */
    int unauthorized;
    /**
     * JSON of the temporary document Drive currently holds, or null after a delete or before any
     * create.
     */
    String doc;

    /**
     * Synchronized, so calls are answered one at a time; the about URL is checked first, so the
     * token log, hold and 401 logic apply before any other request.
     */
    @Override public synchronized DriveReaderProtocol.Reply send(DriveReaderProtocol.Call call, String token) throws Exception {
      if (call.url.equals(DriveReaderProtocol.ABOUT)) {
        tokens.add(token);
        if (hold != null) hold.await(10, TimeUnit.SECONDS);
        if (unauthorized-- > 0) return json(401, "{}");
        return json(200, "{\"user\":{\"permissionId\":\"owner1\"},\"importFormats\":{\"image/jpeg\":[\"" + DriveReaderProtocol.DOC + "\"]}}");
      }
      if (call.method.equals("POST")) {
        // ISO-8859-1 maps each byte to one char, so the indexes found in the string match the
        // multipart body bytes.
        String body = new String(call.body, StandardCharsets.ISO_8859_1);
        int start = body.indexOf('{');
        // The metadata part is the JSON from the first brace up to the next CRLF-dash-dash
        // boundary; it is re-encoded as UTF-8 for the parser with a 65536-byte limit.
        Map<String, Object> meta = UserAiData.parse(body.substring(start, body.indexOf("\r\n--", start)).getBytes(StandardCharsets.UTF_8), 65536);
        // Adds the fields Drive fills in itself: a fixed id, and an owner whose permissionId
        // matches the user in the about reply.
        meta.putAll(UserAiData.map("id", "doc-12345", "ownedByMe", true, "trashed", false,
            "owners", Arrays.asList(UserAiData.map("permissionId", "owner1", "me", true))));
        doc = UserAiData.json(meta);
        return json(200, doc);
      }
      if (call.method.equals("DELETE")) { doc = null; return new DriveReaderProtocol.Reply(204, null, new byte[0]); }
      // Every export, of any document, returns the same text, which the first test expects in each
      // result.
      if (call.url.endsWith("/export?mimeType=text%2Fplain")) return new DriveReaderProtocol.Reply(200, "text/plain", "Flour 200 g".getBytes(StandardCharsets.UTF_8));
      // Any other call is a metadata get, which answers 404 once the document is deleted.
      return doc == null ? json(404, "{}") : json(200, doc);
    }

    static DriveReaderProtocol.Reply json(int code, String body) {
      return new DriveReaderProtocol.Reply(code, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * Records each call as text; begin answers at once with token-1, while refresh counts down
   * refreshing and answers only when refreshed is set, so with it null a refresh is never
   * answered.
   */
  static final class Auth implements DriveReaderJobs.Authorization {
    final List<String> calls = new ArrayList<>();
    final CountDownLatch refreshing = new CountDownLatch(1);
    String refreshed;
    @Override public void begin(boolean user, DriveReaderJobs.Callback done) { calls.add("begin " + user); done.accepted("token-1"); }
    @Override public void refresh(String old, DriveReaderJobs.Callback done) {
      calls.add("refresh " + old);
      refreshing.countDown();
      if (refreshed != null) done.accepted(refreshed);
    }
    @Override public void cancel() { calls.add("cancel"); }
  }

  /** Keeps what a save wrote as JSON, as the file would. */
  static final class Store implements DriveReaderJobs.Repository {
    String saved;
    int erased;
    /**
     * Reading back through the JSON parser (4096-byte limit) means tests see only what survived
     * serialization, as after a restart.
     */
    @Override public Map<String, Object> load() throws Exception { return saved == null ? null : UserAiData.parse(saved.getBytes(StandardCharsets.UTF_8), 4096); }
    @Override public void save(Map<String, Object> value) { saved = UserAiData.json(value); }
    /**
     * erased counts calls, so a test can check how many erases happened, not only that the store
     * is empty.
     */
    @Override public void erase() { saved = null; erased++; }
  }

  final Drive drive = new Drive();
  final Auth auth = new Auth();
  final Store store = new Store();
  /**
   * One worker thread runs queued tasks in order, which read() and the tests rely on to wait for a
   * reading.
   */
  final ExecutorService executor = Executors.newSingleThreadExecutor();
  final DriveReaderJobs jobs = new DriveReaderJobs(store, auth, drive, () -> System.nanoTime() / 1_000_000, executor);

  @After public void stop() { executor.shutdownNow(); }

  /**
   * Sends a POST whose body map is built from the alternating key and value arguments.
   */
  Map<String, Object> post(Object... pairs) throws Exception { return jobs.handle("POST", UserAiData.map(pairs), null); }

  @SuppressWarnings("unchecked")
  Map<String, Object> read() throws Exception {
    // Starts a two-photo reading and keeps the operation id named in the reply.
    String id = (String) ((Map<String, Object>) post("action", "transcribe", "images", Arrays.asList(JPEG, JPEG)).get("operation")).get("id");
    // The executor runs one task at a time, in order, so this empty task completes only after the
    // tasks queued before it; the reading has therefore ended before GET asks for it.
    executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
    return (Map<String, Object>) jobs.handle("GET", UserAiData.map(), id).get("operation");
  }

  @Test public void readsEachPhotoAndRefreshesTheTokenOfAKnownOwner() throws Exception {
    // A saved connection whose owner fingerprint matches owner1, the user the about reply names;
    // with the owner known, a refused token is refreshed.
    store.saved = UserAiData.json(UserAiData.map("connected", true, "ownerFingerprint", DriveReaderProtocol.fingerprintOwner("owner1")));
    jobs.restore();
    // A second restore adds no second begin call.
    jobs.restore();
    assertEquals(Arrays.asList("begin false"), auth.calls);
    // The first about call answers 401, and Auth then hands out token-2.
    drive.unauthorized = 1;
    auth.refreshed = "token-2";
    Map<String, Object> operation = read();
    assertEquals("finished", operation.get("status"));
    List<Object> results = UserAiData.list(operation.get("results"));
    assertEquals(2, results.size());
    for (Object result : results) {
      assertEquals("COMPLETE", UserAiData.object(result).get("status"));
      assertEquals("Flour 200 g", UserAiData.object(result).get("text"));
    }
    // Three about calls for two photos: token-1 is refused, and the later two calls carry the
    // refreshed token-2.
    assertEquals(Arrays.asList("token-1", "token-2", "token-2"), drive.tokens);
    assertEquals("token-2", jobs.token);
    // The journal, read back through the store, records the reading as COMPLETE.
    assertEquals("COMPLETE", UserAiData.object(store.load().get("journal")).get("stage"));
    // The temporary document was deleted from Drive.
    assertNull(drive.doc);
  }

  @Test public void refusesBadInputAndASecondReading() throws Exception {
    // Each case is refused with IllegalArgumentException: a gif image, images that are not a list,
    // an extra key, a requestId that is not a UUID, and an unknown action.
    for (Object[] bad : new Object[][] {{"action", "transcribe", "images", Arrays.asList("data:image/gif;base64,AAAA")},
        {"action", "transcribe", "images", JPEG}, {"action", "transcribe", "images", Arrays.asList(JPEG), "extra", 1},
        {"action", "transcribe", "requestId", "NOT-A-UUID", "images", Arrays.asList(JPEG)}, {"action", "read"}}) {
      try { post(bad); fail(); } catch (IllegalArgumentException expected) { }
    }
    // Nothing is saved and restore was never called, so the jobs are not connected.
    try { post("action", "transcribe", "images", Arrays.asList(JPEG)); fail(); } catch (IllegalStateException notConnected) { }
    // Connecting calls Auth.begin, which hands out token-1 at once.
    post("action", "start-google");
    // Makes the reading's first about call block until the latch is counted down.
    drive.hold = new CountDownLatch(1);
    String id = "0b6c2f4e-8f0a-4c1d-9a3e-5d7b9c1e2f30";
    post("action", "transcribe", "requestId", id, "images", Arrays.asList(JPEG));
    // The cancel below must reach a reading that is already talking to Drive.
    for (long end = System.currentTimeMillis() + 10_000; drive.tokens.isEmpty() && System.currentTimeMillis() < end; ) Thread.sleep(5);
    // While a reading runs, both a new reading and a new connection are refused.
    try { post("action", "transcribe", "images", Arrays.asList(JPEG)); fail(); } catch (IllegalStateException busy) { }
    try { post("action", "start-google"); fail(); } catch (IllegalStateException busy) { }
    // A cancel that names a different requestId leaves the running reading alone.
    post("action", "cancel-request", "requestId", "1b6c2f4e-8f0a-4c1d-9a3e-5d7b9c1e2f30");
    assertTrue(jobs.running());
    post("action", "cancel-request", "requestId", id);
    // Releasing the hold after the matching cancel lets the reading end; its single result carries
    // CANCELLED.
    drive.hold.countDown();
    executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
    Map<String, Object> result = UserAiData.object(UserAiData.list(jobs.operation().get("results")).get(0));
    assertEquals("CANCELLED", result.get("error"));
    // A token Google refuses, while the owner is still unknown, gets no refresh: Google must be reconnected.
    drive.hold = null;
    // unauthorized has gone negative from the earlier about call, so it is reset to fail exactly
    // the next one.
    drive.unauthorized = 1;
    assertEquals("ABOUT_HTTP_401", UserAiData.object(UserAiData.list(read().get("results")).get(0)).get("error"));
    assertFalse(auth.calls.toString().contains("refresh"));
    assertEquals("reconnect-required", jobs.snapshot(null).get("connection"));
  }

  @Test public void leftoverDocumentBlocksReadingUntilDisconnectAndEraseClearsEverything() throws Exception {
    // A saved journal that names a temporary document at a stage short of COMPLETE, as if a
    // reading had stopped midway.
    store.saved = UserAiData.json(UserAiData.map("connected", true, "journal", UserAiData.map(
        "session", "0123456789abcdef0123456789abcdef", "name", "Altavan temporary reading 0123456789abcdef0123456789abcdef",
        "docId", "doc-12345", "stage", "READING_PHOTO_TEXT")));
    jobs.restore();
    // restore reports the leftover document under recovery in the snapshot.
    assertTrue(jobs.snapshot(null).containsKey("recovery"));
    try { post("action", "transcribe", "images", Arrays.asList(JPEG)); fail(); } catch (IllegalStateException leftover) { }
    // disconnect clears the recovery entry, and start-google then allows a new reading.
    post("action", "disconnect");
    assertFalse(jobs.snapshot(null).containsKey("recovery"));
    post("action", "start-google");
    read();
    assertTrue(store.saved != null && jobs.operation() != null && jobs.token != null);
    Map<String, Object> state = post("action", "erase-local");
    assertNull(store.saved);
    // erased counts every erase since the test began, not only the one from this action.
    assertEquals(2, store.erased);
    assertNull(jobs.token);
    assertFalse(state.containsKey("operation"));
    assertEquals("disconnected", state.get("connection"));
    // With the store erased, restore finds nothing to connect, so no third begin appears: begin
    // false came from the first restore and begin true from start-google.
    jobs.restore();
    assertEquals(Arrays.asList("begin false", "begin true"), auth.calls);
  }

  @Test public void cancelAndCloseReleaseAWaitingRefresh() throws Exception {
    store.saved = UserAiData.json(UserAiData.map("connected", true, "ownerFingerprint", DriveReaderProtocol.fingerprintOwner("owner1")));
    // A second Auth whose refreshed stays null, so its refresh is never answered; the refreshed
    // field of auth is also null in this test.
    Auth silent = new Auth();
    ExecutorService other = Executors.newSingleThreadExecutor();
    // A second jobs instance that shares store and drive but has its own executor, so the effect
    // of close can be checked through that executor's termination.
    DriveReaderJobs closing = new DriveReaderJobs(store, silent, drive, () -> System.nanoTime() / 1_000_000, other);
    // Google never answers the refresh; the wait would last 30 s unless cancel or close ends it.
    for (DriveReaderJobs each : Arrays.asList(jobs, closing)) {
      each.restore();
      // Each reading's first about call answers 401, which sends it into a refresh that is never
      // answered.
      drive.unauthorized = 1;
      each.handle("POST", UserAiData.map("action", "transcribe", "images", Arrays.asList(JPEG)), null);
      // Waits until refresh has been requested, so cancel and close reach a reading that is
      // already waiting.
      assertTrue((each == jobs ? auth : silent).refreshing.await(20, TimeUnit.SECONDS));
    }
    // cancel-request without a requestId ends the waiting reading in jobs.
    post("action", "cancel-request");
    closing.close();
    executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
    // awaitTermination returns true only after the executor was shut down and its tasks ended, so
    // close both shut it down and released the wait.
    assertTrue(other.awaitTermination(20, TimeUnit.SECONDS));
    assertEquals("CANCELLED", UserAiData.object(UserAiData.list(jobs.operation().get("results")).get(0)).get("error"));
  }
}
