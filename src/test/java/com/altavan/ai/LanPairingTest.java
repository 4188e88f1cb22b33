/*
 * Drives pairing with the desktop run by DesktopStandIn through the app's own screens under
 * Robolectric. A refused link leaves no stored credential, while a pasted or scanned link ends on
 * the kitchen screen. Household routes are then relayed to the desktop with the issued token. Each
 * test opens the app with open() and closes the Phone in finally. The pairing survives a
 * Phone.newProcess restart through the "native-lan" preferences and the key store, and the erase
 * route empties both.
 */
package com.altavan.ai;

import static com.altavan.ai.KitchenStartTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.PairWindows.click;
import static standin.PairWindows.code;
import static standin.PairWindows.connectToWindows;
import static standin.PairWindows.edit;
import static standin.PairWindows.paste;

import android.Manifest;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.AndroidKeyStoreStandIn;
import standin.CameraStandIn;
import standin.DesktopStandIn;
import standin.Phone;

/**
 * Pairing with the household's desktop (the desktop stand-in that stubs/up runs at 10.77.0.1) from
 * the app's start, as a person does it, then the relay of household routes, reconnection after a
 * restart and the device erase.
 */
@RunWith(RobolectricTestRunner.class)
public class LanPairingTest {
  /**
   * Header for the JSON bodies passed to phone.fetch. The erase request sends its own header map
   * instead.
   */
  static final Map<String, String> JSON = Map.of("Content-Type", "application/json");

  /**
   * Runs before each test. The restart test also calls Phone.newProcess partway through, and its
   * pairing must survive that call.
   */
  @Before public void freshInstall() throws Exception {
    AndroidKeyStoreStandIn.install();
    Phone.newProcess();
  }

  @Test public void pairsByPastedLinkAfterRefusingAnExpiredLinkAndAChangedPin() throws Exception {
    Phone phone = open();
    try {
      String link = DesktopStandIn.link();
      phone.post("AltavanAIConnection", "connect-windows");
      // An expiresAt one millisecond in the past must be refused with the expiry message, and
      // nothing may be stored.
      paste(phone, edit(link, "expiresAt", System.currentTimeMillis() - 1));
      assertTrue(phone.screen(), phone.await(() -> phone.screen().startsWith(
          "status: This connection code expired. Create a new one on Windows."), 10_000));
      assertFalse(prefs().contains("credential"));

      connectToWindows(phone);
      // A replaced pin no longer matches the desktop's key, so the attempt ends in the generic
      // could-not-connect status.
      paste(phone, edit(link, "pin", "0".repeat(64)));
      assertTrue(phone.screen(), phone.await(() -> phone.screen().startsWith("status: Could not connect."), 30_000));
      assertFalse(prefs().contains("credential"));

      // The refused attempts never reached the desktop with the link's token: it still pairs,
      // after a first address that takes the connection and never answers.
      try (ServerSocket silent = new ServerSocket(33553, 4, InetAddress.getByName("10.77.0.2"))) {
        connectToWindows(phone);
        paste(phone, edit(link, "addresses", new JSONArray().put("10.77.0.2").put("10.77.0.1")));
        // This is checked straight after the paste, while the first address is still hanging.
        assertTrue(phone.screen(), phone.screen().startsWith("loading: Connecting your household…"));
        assertTrue(phone.screen(), phone.await(phone::kitchenShown, 60_000));
      }
      LanConfiguration paired = lan(phone).active();
      assertEquals(code(link).getString("serverId"), paired.serverId);
      // The address that answered is stored at index 0, although the link listed it second.
      assertEquals("10.77.0.1", paired.addresses.get(0));
      // The saved preference must not contain the credential as plain text.
      assertFalse(prefs().getString("credential", "").contains(paired.credential));
    } finally {
      phone.close();
    }
  }

  @Test public void scansTheCodeToTheSamePairing() throws Exception {
    Phone phone = open();
    try {
      String link = DesktopStandIn.link();
      // CameraStandIn.point makes the scanner read this link. CAMERA is granted before the
      // dialog's positive button is pressed, and that press starts the scanning activity.
      CameraStandIn.point(link);
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
      phone.post("AltavanAIConnection", "connect-windows");
      click(phone, AlertDialog.BUTTON_POSITIVE);
      assertTrue(phone.runStartedActivity(30_000));
      assertTrue(phone.screen(), phone.await(phone::kitchenShown, 60_000));
      assertEquals(code(link).getString("serverId"), lan(phone).active().serverId);
    } finally {
      // Reset in finally so that a later test's camera reads nothing.
      CameraStandIn.point(null);
      phone.close();
    }
  }

  @Test public void relaysWithTheTokenFindsTheDesktopAfterARestartAndErases() throws Exception {
    Phone phone = open();
    LanConfiguration paired;
    String household;
    try {
      // Before pairing, household-sync answers 503.
      assertEquals(503, phone.fetch("POST", "/api/household-sync", JSON, body("capabilities")).status);
      phone.post("AltavanAIConnection", "connect-windows");
      paste(phone, DesktopStandIn.link());
      assertTrue(phone.screen(), phone.await(phone::kitchenShown, 60_000));
      paired = lan(phone).active();
      // join-household goes to the desktop with the device token. The reply carries the paired
      // deviceId and a householdId, which is reused after the restart.
      Phone.Reply joined = phone.fetch("POST", "/api/household-sync", JSON, body("join-household"));
      assertEquals(joined.text(), 200, joined.status);
      assertEquals(paired.deviceId, joined.json().getString("deviceId"));
      household = joined.json().getString("householdId");

      // The health probe accepts only a token the desktop issued.
      LanConfiguration stranger = LanConfiguration.saved(paired.json().put("deviceToken",
          ConnectCrypto.encode(new byte[32])));
      // The replaced token is well-formed, but the desktop never issued it. matches returns false
      // even though the supplier keeps answering true.
      assertFalse(LanRemoteHealth.matches(stranger, "10.77.0.1",
          Collections.newSetFromMap(new ConcurrentHashMap<>()), () -> true));
    } finally {
      phone.close();
    }

    // Simulates a relaunch, so the pairing must come back from storage.
    Phone.newProcess();
    phone = open();
    try {
      LanConnection lan = lan(phone);
      // ready() runs on another thread while phone.await polls. Its result is read only once the
      // future is done.
      CompletableFuture<Boolean> ready = CompletableFuture.supplyAsync(lan::ready);
      assertTrue(phone.await(ready::isDone, 30_000));
      assertTrue(lan.message(), ready.get());
      // Resuming with the saved householdId must return the same deviceId as before the restart.
      JSONObject resumed = phone.fetch("POST", "/api/household-sync", JSON,
          new JSONObject().put("action", "resume-native-connection").put("householdId", household)
              .toString().getBytes(StandardCharsets.UTF_8)).json();
      assertEquals(paired.deviceId, resumed.getString("deviceId"));
      byte[] recipe = "https://recipes.example/soup".getBytes(StandardCharsets.UTF_8);
      // The recipe route reports the byte count of the body it received, which shows that the
      // relayed body arrived whole.
      assertEquals(recipe.length, phone.fetch("POST", "/api/import/recipe-source", JSON, recipe).json().getInt("bytes"));

      // The erase header with its exact phrase makes this route clear the pairing. Afterwards
      // there is no active connection, no credential preference and no key store alias, and
      // household routes answer 503 with the service-unavailable code.
      assertEquals(204, phone.fetch("POST", "/api/runtime-cache-reset",
          Map.of("X-Altavan-Erase", "ERASE THIS DEVICE"), new byte[0]).status);
      assertNull(lan.active());
      assertFalse(prefs().contains("credential"));
      KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
      keys.load(null);
      assertFalse(keys.containsAlias("altavan-ai.lan.credentials.v1"));
      Phone.Reply sync = phone.fetch("POST", "/api/household-sync", JSON, body("capabilities"));
      assertEquals(503, sync.status);
      assertEquals("service-unavailable", sync.json().getJSONObject("error").getString("code"));
      assertEquals(503, phone.fetch("POST", "/api/import/recipe-timing-refresh", JSON, body("refresh")).status);
    } finally {
      phone.close();
    }
  }

  /** The app's LAN connection, which MainActivity keeps in a private field. */
  static LanConnection lan(Phone phone) throws Exception {
    // Reads the private field by reflection, so renaming MainActivity's lan field breaks these
    // tests.
    Field field = MainActivity.class.getDeclaredField("lan");
    field.setAccessible(true);
    return (LanConnection) field.get(phone.activity);
  }

  private static SharedPreferences prefs() {
    // Mode 0 is Context.MODE_PRIVATE.
    return RuntimeEnvironment.getApplication().getSharedPreferences("native-lan", 0);
  }

  /**
   * A UTF-8 JSON body that holds only the given action.
   */
  private static byte[] body(String action) throws Exception {
    return new JSONObject().put("action", action).toString().getBytes(StandardCharsets.UTF_8);
  }
}
