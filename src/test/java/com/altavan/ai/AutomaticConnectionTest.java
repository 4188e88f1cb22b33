/*
 * These tests drive a freshly started Phone through automatic connection with the desktop. Each
 * one posts JSON messages on the AltavanAIConnection channel and plays the desktop's user with
 * DesktopConnect.user commands. It then checks the altavan-ai-connect events the app dispatched
 * and the dialogs it showed. All tests share the static log consumer and the shown array, through
 * which until() tells every change of dialog and desktop screen while it waits. Tests run in name
 * order, each between a fresh key store and process and a closing of the invitation. The nested
 * Handshake repeats the phone's protocol steps by hand, so one test can tamper with the server's
 * reveal and another can store a pending connection.
 */
package com.altavan.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.AndroidKeyStoreStandIn;
import standin.DesktopConnect;
import standin.HomeNetwork;
import standin.Phone;

/**
 * Automatic connection with the desktop stand-in from the app's start: the kitchen page's part
 * is played through the AltavanAIConnection channel and its altavan-ai-connect events, the
 * desktop is found through NSD (HomeNetwork), and its user's part through DesktopConnect.user.
 * The run of the start (bash stubs/start ConnectAutomatically) prints these steps, in this order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AutomaticConnectionTest {
  /**
   * Only the tail of a JSON object: each post supplies the opening fields, so
   * "{\"v\":2,\"type\":\"connect\"," + KITCHEN forms one complete object that also carries
   * deviceName and browserDeviceId.
   */
  static final String KITCHEN = "\"deviceName\":\"Kitchen Phone\",\"browserDeviceId\":\"phone-1\"}";
  /** Where the steps are told; the run of the start prints them. */
  protected static Consumer<String> log = line -> { };

  /**
   * Runs before every test: the key store is installed before the new process, so the app started
   * afterwards by started() finds it in place.
   */
  @Before public void freshInstall() throws Exception {
    AndroidKeyStoreStandIn.install();
    Phone.newProcess();
  }

  /**
   * Runs after every test, even a failed one, so the desktop's user closes whatever invitation the
   * test opened.
   */
  @After public void closeInvitation() throws Exception {
    DesktopConnect.user("close");
  }

  @Test public void connectFromThePageAgreesAKeyThenStopsAtTheWordList() throws Exception {
    Phone phone = started();
    try {
      log.accept("The desktop's user opens an invitation; the page posts connect:");
      DesktopConnect.user("invite");
      phone.post("AltavanAIConnection", "{\"v\":2,\"type\":\"connect\"," + KITCHEN);
      // Waits up to 90 seconds for exactly one failed event; until() tells each dialog and desktop
      // screen while it waits.
      assertTrue(until(phone, () -> typed(phone, "failed").size() == 1, 90_000));
      // The order of progress events matters: the first must be the searching stage and the second
      // the secure-connection check.
      assertEquals("searching", typed(phone, "progress").get(0).getString("stage"));
      assertEquals("Checking the selected computer's secure connection…", typed(phone, "progress").get(1).getString("message"));
      // The failure comes at the word list, after the keys were agreed: the desktop took the
      // phone's cancel MAC, made with the same keys.
      String message = typed(phone, "failed").get(0).getString("message");
      // The message doubles as the assertion text, so a mismatch shows what the app actually said.
      assertTrue(message, message.contains("connect-words.json"));
      // The desktop screen is polled again because its note about the cancel MAC can appear after
      // the phone has already reported the failure.
      assertTrue(until(phone, () -> desktop().contains("cancel MAC matches the agreed keys"), 10_000));
      // The failure dialog must repeat the failed event's message word for word.
      AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals("Connection needs another try", shadowOf(failure).getTitle().toString());
      assertEquals(message, shadowOf(failure).getMessage().toString());

      log.accept("\"Other connection options\":");
      // The neutral button is the one the log calls "Other connection options"; it must close the
      // failure dialog and leave the QR dialog as the latest one.
      failure.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
      assertTrue(until(phone, () -> !failure.isShowing(), 5_000));
      assertEquals("Use a Windows connection QR instead",
          shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    } finally {
      phone.close();
    }
  }

  @Test public void chooserLeftOpenPastTheDeadlineEndsTheAttempt() throws Exception {
    Phone phone = started();
    try {
      log.accept("The desktop's user opens an invitation, a second computer answers discovery too; the page posts connect:");
      DesktopConnect.user("invite");
      // Copies the desktop's published service record and renames it, with a session id of its
      // own, so discovery sees a second, distinct computer and the app must show a chooser.
      JSONObject office = new JSONObject(Files.readString(Path.of("target/standins/desktop/service")))
          .put("name", "Office PC");
      office.getJSONObject("txt").put("friendlyName", "Office PC").put("sessionId", UUID.randomUUID().toString());
      ((HomeNetwork) phone.network).others.add(office);
      phone.post("AltavanAIConnection", "{\"v\":2,\"type\":\"connect\"," + KITCHEN);
      assertTrue(until(phone, () -> {
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        return chooser != null && chooser.isShowing()
            && "Choose your Windows computer".equals(shadowOf(chooser).getTitle().toString());
      }, 60_000));

      log.accept("Nobody chooses; the attempt's 180 seconds pass:");
      // Robolectric moves the main looper's clock 180 seconds forward and runs the delayed tasks
      // due in that span, so the attempt's deadline fires without real waiting.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
      assertTrue(until(phone, () -> typed(phone, "failed").size() == 1, 10_000));
      // The expiry message is the only failed event, and the same "another try" dialog is reused
      // for it.
      assertEquals("The connection invitation expired. Choose Connect again on either device.",
          typed(phone, "failed").get(0).getString("message"));
      assertEquals("Connection needs another try",
          shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    } finally {
      phone.close();
    }
  }

  @Test public void desktopStartedInvitationStartsOnlyOnce() throws Exception {
    Phone phone = started();
    try {
      log.accept("The page posts its descriptor; the desktop's user starts the connection from the computer:");
      // Here the page only posts its descriptor, not connect, so the attempt can start only from
      // the desktop's "start".
      phone.post("AltavanAIConnection", "{\"v\":2,\"type\":\"descriptor\"," + KITCHEN);
      DesktopConnect.user("start");
      assertTrue(until(phone, () -> typed(phone, "failed").size() == 1, 90_000));
      // Exactly one connect-started event, and its first progress message names the computer-side
      // request.
      assertEquals(1, typed(phone, "connect-started").size());
      assertEquals("Your computer requested a connection. Check its name and matching four words.",
          typed(phone, "progress").get(0).getString("message"));

      log.accept("\"Not now\"; the desktop keeps asking with the same invitation for 8 s:");
      // The negative button is "Not now".
      ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
      // A condition that is never true just lets 8 seconds pass while screens are told; the false
      // result is ignored on purpose.
      until(phone, () -> false, 8_000);
      // Still one: the desktop's repeated asks with the same invitation must not start a second
      // attempt.
      assertEquals(1, typed(phone, "connect-started").size());
      log.accept("The desktop's user starts again, with a new invitation:");
      DesktopConnect.user("start");
      // A new invitation must start a second attempt, which then also ends in a failed event.
      assertTrue(until(phone, () -> typed(phone, "connect-started").size() == 2, 30_000));
      assertTrue(until(phone, () -> typed(phone, "failed").size() == 2, 90_000));
    } finally {
      phone.close();
    }
  }

  @Test public void pendingConnectionRecoversThroughPauseAndCommits() throws Exception {
    Phone phone = started();
    try {
      // The same LanConnection is used to build the pending grant and, later, to read the active
      // configuration.
      LanConnection lan = LanPairingTest.lan(phone);
      log.accept("The desktop's user opens an invitation; a pending connection it grants is stored (the phone's"
          + " handshake steps, without the words):");
      DesktopConnect.user("invite");
      // Handshake.grant() goes through the handshake without the words, and the result is stored
      // as pending under the connection's current epoch.
      lan.acceptPending(new Handshake(phone, lan).grant(), lan.epoch());
      log.accept("The page posts its descriptor:");
      phone.post("AltavanAIConnection", "{\"v\":2,\"type\":\"descriptor\"," + KITCHEN);
      assertTrue(until(phone, () -> typed(phone, "household-offer").size() == 1, 60_000));
      log.accept("The app goes to the background and comes back:");
      // Pausing and resuming must bring the pending connection back, shown by a second
      // household-offer event.
      phone.controller.pause();
      phone.controller.resume();
      assertTrue(until(phone, () -> typed(phone, "household-offer").size() == 2, 60_000));

      log.accept("The page joins the household through the pending route and posts membership-ready:");
      // The offer sent after resume (index 1) is the one the page acts on.
      JSONObject offer = typed(phone, "household-offer").get(1);
      // Joins through the app's local API, with the same route the page would use.
      Phone.Reply joined = phone.fetch("POST", "/api/household-sync", Map.of("Content-Type", "application/json"),
          "{\"action\":\"join-household\"}".getBytes(StandardCharsets.UTF_8));
      log.accept("join-household: " + joined.status + " " + joined.text());
      assertEquals(offer.getString("householdId"), joined.json().getString("householdId"));
      JSONObject binding = offer.getJSONObject("binding");
      // The receipt combines the offer's binding session id and hash, the device id phone-1 from
      // KITCHEN, and the offered household.
      phone.post("AltavanAIConnection", new JSONObject().put("v", 2).put("type", "membership-ready")
          .put("receipt", new JSONObject().put("sessionId", binding.getString("sessionId"))
              .put("sessionHash", binding.getString("sessionHash")).put("deviceId", "phone-1")
              .put("householdId", offer.getString("householdId"))).toString());
      assertTrue(until(phone, () -> typed(phone, "membership-committed").size() == 1, 30_000));
      LanConfiguration active = lan.active();
      log.accept("Active connection: " + active.state + ", household " + active.householdId + ", commit " + active.commitId);
      // Once committed, the active configuration is no longer pending and carries the offered
      // household and a commit id.
      assertFalse(active.pending());
      assertEquals(offer.getString("householdId"), active.householdId);
      assertNotNull(active.commitId);
    } finally {
      phone.close();
    }
  }

  @Test public void tamperedServerCommitmentOrRevealIsRefused() throws Exception {
    Phone phone = started();
    try {
      DesktopConnect.user("invite");
      // Takes the handshake only up to the server's reveal; nothing is confirmed or granted here.
      Handshake handshake = new Handshake(phone, LanPairingTest.lan(phone));
      String otherNonce = ConnectCrypto.encode(new byte[32]);
      String otherKey = ConnectCrypto.encode(ConnectCrypto.ephemeral().getPublic().getEncoded());
      // Each row names one reveal field and a replacement value for it.
      String[][] tampered = {{"serverNonce", otherNonce}, {"serverEphemeralKey", otherKey},
          {"serverCommitmentHash", "0".repeat(64)}, {"transcriptHash", "0".repeat(64)}};
      for (String[] change : tampered) {
        // Each row works on its own copy, so handshake.reveal stays genuine for the later rows and
        // for the final check.
        Map<String, Object> reveal = new LinkedHashMap<>(handshake.reveal);
        reveal.put(change[0], change[1]);
        // assertThrows returns the refusal, and its message is logged for each tampered field.
        log.accept("A reveal with another " + change[0] + ": " + assertThrows(IllegalArgumentException.class,
            () -> handshake.revealed(reveal, handshake.serverCommitment)).getMessage());
      }
      // The genuine reveal must still be refused when checked against a commitment other than the
      // one the server sent.
      log.accept("The reveal against another server commitment: " + assertThrows(IllegalArgumentException.class,
          () -> handshake.revealed(handshake.reveal, "0".repeat(64))).getMessage());
      // Only the untouched reveal with the real commitment passes, yielding the transcript.
      log.accept("The genuine reveal: transcript " + handshake.revealed(handshake.reveal, handshake.serverCommitment));
    } finally {
      phone.close();
    }
  }

  /**
   * The phone's steps of a handshake with the desktop's open invitation, with the app's own
   * discovery, wire and messages, as AutomaticConnection.handshake takes them, up to the reveal;
   * grant() goes on without the words to the desktop's pending grant.
   */
  static final class Handshake {
    /**
     * Each field is fixed once in the constructor, and revealed() and grant() build on them in
     * that order.
     */
    final ConnectWire wire = new ConnectWire();
    final ConnectDiscovery.Candidate candidate;
    final ConnectClientIdentity identity;
    /**
     * Binds the session to the desktop's info reply, the discovered candidate, the device's id and
     * name, and the identity fingerprint.
     */
    final ConnectCrypto.Context context;
    /**
     * The phone's ephemeral key pair: the public half is committed and revealed, and the private
     * half later derives the shared secret in grant().
     */
    final KeyPair ephemeral = ConnectCrypto.ephemeral();
    final String nonce, key, clientCommitment, serverCommitment;
    final Map<String, Object> reveal;

    /**
     * Takes the steps in protocol order: discover the desktop, take the client identity for the
     * current epoch, build the context from the info reply, commit to a nonce and key, send init,
     * then request the reveal.
     */
    Handshake(Phone phone, LanConnection lan) throws Exception {
      AtomicReference<ConnectDiscovery.Candidate> found = new AtomicReference<>();
      // The discovery is closed as soon as one candidate is found; the test fails if none appears
      // within 30 seconds.
      try (ConnectDiscovery discovery = new ConnectDiscovery(phone.activity, found::set)) {
        discovery.start();
        assertTrue(phone.await(() -> found.get() != null, 30_000));
      }
      candidate = found.get();
      identity = lan.clientIdentity(lan.epoch());
      context = ConnectMessages.context(exchange("/_altavan/lan/info", null), candidate, "phone-1", "Kitchen Phone",
          identity.fingerprint, System.currentTimeMillis());
      // A fresh 32-byte random nonce, encoded like the public key, for every Handshake.
      byte[] random = new byte[32];
      new SecureRandom().nextBytes(random);
      nonce = ConnectCrypto.encode(random);
      key = ConnectCrypto.encode(ephemeral.getPublic().getEncoded());
      // The commitment to nonce and key goes out in init before either is revealed.
      clientCommitment = context.clientCommit(nonce, key);
      // committed() checks the init reply against the context and client commitment and returns
      // the server's commitment.
      serverCommitment = ConnectMessages.committed(exchange("/_altavan/lan/connect/init",
          ConnectMessages.init(context, clientCommitment)), context, clientCommitment);
      // The reply to this request is the server's reveal, which later steps check against
      // serverCommitment.
      reveal = exchange("/_altavan/lan/connect/request", ConnectMessages.body("v", 2, "sessionId", context.sessionId,
          "requestId", context.requestId, "contextHash", context.hash(), "serverCommitmentHash", serverCommitment,
          "clientNonce", nonce, "clientEphemeralKey", key));
    }

    /**
     * Throws IllegalArgumentException when the reply does not fit the context, the commitments,
     * nonce or key, as the tampering test expects; otherwise returns the transcript.
     */
    String revealed(Map<String, Object> reply, String commitment) throws Exception {
      return ConnectMessages.revealed(reply, context, clientCommitment, commitment, nonce, key);
    }

    /**
     * The keys come from the shared secret of the phone's private key and the server's revealed
     * ephemeral key, together with the verified transcript.
     */
    LanConfiguration grant() throws Exception {
      ConnectCrypto.Keys keys = new ConnectCrypto.Keys(ConnectCrypto.shared(ephemeral.getPrivate(),
          (String) reveal.get("serverEphemeralKey")), revealed(reveal, serverCommitment));
      Map<String, Object> status = exchange("/_altavan/lan/connect/confirm", ConnectMessages.control(context, keys, "confirm"));
      // The desktop must answer "waiting" until its user confirms; only after that does status
      // carry the grant.
      assertEquals("waiting", ConnectMessages.waiting(status, context, keys));
      DesktopConnect.user("confirm");
      status = exchange("/_altavan/lan/connect/status", ConnectMessages.control(context, keys, "status"));
      return ConnectMessages.grant(status, context, keys, candidate.address, System.currentTimeMillis());
    }

    /**
     * Every request goes to the discovered address, pinned to the candidate's pin and signed by
     * the client identity.
     */
    Map<String, Object> exchange(String path, Map<String, Object> body) throws Exception {
      return wire.exchange(candidate.address, candidate.pin, identity, path, body, null, () -> true);
    }
  }

  /** The dialog and the desktop screen last told. */
  private static final String[] shown = {"", ""};

  /** Awaits the condition while time passes, telling each dialog and desktop screen that shows. */
  static boolean until(Phone phone, BooleanSupplier condition, long timeoutMillis) {
    // Each poll tells the screens first and then tests the condition, so the last screens are
    // logged even on the poll that succeeds.
    return phone.await(() -> {
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      // The first slot holds the showing dialog's title, with " | message" if it has one, or ""
      // when no dialog shows; the second holds the desktop's screen.
      String[] now = {dialog == null || !dialog.isShowing() ? "" : "Dialog: " + shadowOf(dialog).getTitle()
          + (shadowOf(dialog).getMessage() == null ? "" : " | " + shadowOf(dialog).getMessage()),
          "Desktop shows: " + desktop()};
      // A line is told only when it changed and is not empty; shown is updated even to "", so a
      // dialog that closes and shows again is told again.
      for (int at = 0; at < 2; at++) {
        if (!now[at].equals(shown[at]) && !now[at].isEmpty()) log.accept(now[at]);
        shown[at] = now[at];
      }
      return condition.getAsBoolean();
    }, timeoutMillis);
  }

  /**
   * Any failure to read the desktop screen becomes "", so polling goes on rather than throwing
   * inside until().
   */
  static String desktop() {
    try {
      return DesktopConnect.screen();
    } catch (Exception unreadable) {
      return "";
    }
  }

  /** The altavan-ai-connect events of this type the app dispatched to the page. */
  static List<JSONObject> typed(Phone phone, String type) {
    List<JSONObject> found = new ArrayList<>();
    try {
      for (String event : phone.events) {
        // Events of other kinds on the same list are skipped.
        if (!event.startsWith("altavan-ai-connect ")) continue;
        // "altavan-ai-connect " is 19 characters, so substring(19) leaves only the JSON payload.
        JSONObject value = new JSONObject(event.substring(19));
        if (value.optString("type").equals(type)) found.add(value);
      }
    } catch (org.json.JSONException malformed) {
      // The checked JSONException is wrapped because typed() is called inside BooleanSupplier
      // lambdas, which cannot throw it.
      throw new AssertionError(malformed);
    }
    return found;
  }

  private static Phone started() {
    log.accept("The app starts as a fresh install:");
    Phone phone = Phone.start(log);
    // The network is set right after start, before the kitchen check, so discovery in every test
    // goes through HomeNetwork.
    phone.network = new HomeNetwork();
    // The current screen is the failure text if the kitchen does not show within 60 seconds.
    assertTrue(phone.screen(), until(phone, phone::kitchenShown, 60_000));
    return phone;
  }
}
