/*
 * Starts the app on a simulated phone under Robolectric and checks the first screen, the pages the
 * WebView loads, the loopback origin's answers, and the refusal of altered bundled content. Before
 * each test the key store is installed and a new process is begun, so each test starts from a
 * fresh install. Phone.start takes a sink for log lines, and loads keeps only the WebView load
 * lines from it.
 */
package com.altavan.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.AndroidKeyStoreStandIn;
import standin.Phone;

/** The app's start: the kitchen opens from the phone's own signed content through the loopback proxy. */
@RunWith(RobolectricTestRunner.class)
public class KitchenStartTest {
  /**
   * The build id the app reports from /api/app-version.
   */
  static final String BUILD = "0.2.0-ai-preview-20261117140021-b52176fd";
  /**
   * The kitchen URL the WebView loads, carrying the app's version details as query parameters.
   */
  static final String KITCHEN = Phone.ORIGIN + "/framework?altavanAndroidVersion=0.2.18"
      + "&altavanAndroidVersionCode=26&altavanAndroidUpdateFlow=0&altavanAndroidStartup=1";

  @Before public void freshInstall() throws Exception {
    AndroidKeyStoreStandIn.install();
    Phone.newProcess();
  }

  /** Starts the app, telling nothing, and waits until the kitchen shows. */
  static Phone open() {
    // The log sink discards every line.
    Phone phone = Phone.start(line -> { });
    assertTrue(phone.screen(), phone.await(phone::kitchenShown, 60_000));
    return phone;
  }

  static List<String> loads(List<String> log) {
    // Strips the 14-character prefix, leaving only the loaded URL.
    return log.stream().filter(line -> line.startsWith("WebView loads ")).map(line -> line.substring(14))
        .collect(Collectors.toList());
  }

  @Test public void opensTheKitchenAndSkipsTheResetOnTheNextStart() throws Exception {
    List<String> log = new ArrayList<>();
    Phone phone = Phone.start(log::add);
    try {
      assertTrue(phone.screen(), phone.screen().startsWith("loading: Opening your kitchen…"));
      assertTrue(phone.screen(), phone.await(phone::kitchenShown, 60_000));
      // A fresh install loads the content reset page before the kitchen.
      assertEquals(List.of(Phone.ORIGIN + "/__native-content-reset", KITCHEN), loads(log));
      assertEquals(BUILD, phone.fetch("GET", "/api/app-version", Map.of(), null).json().getString("buildId"));
      // Acknowledged: the 45 s timeout that would restore an earlier kitchen finds nothing to do.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
      phone.pump(300);
      assertTrue(phone.screen(), phone.kitchenShown());
    } finally {
      phone.close();
    }
    log.clear();
    // A second start on the same install skips the reset page and loads only the kitchen.
    phone = Phone.start(log::add);
    try {
      assertTrue(phone.screen(), phone.await(phone::kitchenShown, 60_000));
      assertEquals(List.of(KITCHEN), loads(log));
    } finally {
      phone.close();
    }
  }

  @Test public void loopbackOriginServesOnlyTheAppsOwnRequests() throws Exception {
    Phone phone = Phone.start(line -> { });
    try {
      assertTrue(phone.screen(), phone.await(phone::kitchenShown, 60_000));
      // A request sent through Phone.request rather than through the running phone's fetch is
      // refused with 403, even for the kitchen page.
      assertEquals(403, Phone.request("GET", "/framework", Map.of(), null).status);
      assertEquals(200, phone.fetch("GET", "/privacy/", Map.of(), null).status);
      // The LAN info path is refused even to the phone's own fetch, unknown API paths answer 503,
      // and other unknown paths answer 404.
      assertEquals(403, phone.fetch("GET", "/_altavan/lan/info", Map.of(), null).status);
      assertEquals(503, phone.fetch("GET", "/api/unknown", Map.of(), null).status);
      assertEquals(404, phone.fetch("GET", "/unknown", Map.of(), null).status);
      // A POST to a page gets 405, and a POST to the cache reset with no headers and an empty body
      // gets 400.
      assertEquals(405, phone.fetch("POST", "/framework", Map.of("Content-Type", "text/plain"), new byte[] {1}).status);
      assertEquals(400, phone.fetch("POST", "/api/runtime-cache-reset", Map.of(), new byte[0]).status);
    } finally {
      phone.close();
    }
  }

  @Test public void baselineWhoseFilesDoNotMatchTheirHashesIsRefused() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    byte[] key, envelope;
    // The public key and the signed baseline envelope both come from the app's assets.
    try (InputStream input = context.getAssets().open("content-update-public-key.json")) { key = input.readAllBytes(); }
    try (InputStream input = context.getAssets().open("content-update-baseline.json")) { envelope = input.readAllBytes(); }
    Path kitchen = Files.createTempDirectory("kitchen");
    // Copies five kitchen files from the assets into a temporary directory, so one of them can be
    // changed without touching the assets.
    for (String name : new String[] {"index.html", "framework.html", "privacy.html", "openrouter/callback.html", "poe-reader-client.json"}) {
      Files.createDirectories(kitchen.resolve(name).getParent());
      try (InputStream input = context.getAssets().open("kitchen/" + name)) { Files.write(kitchen.resolve(name), input.readAllBytes()); }
    }
    File root = Files.createTempDirectory("content").toFile();
    // The unchanged files are accepted, so the later failure comes from the changed byte alone.
    new NativeContentStore(context, NativeContentManifest.publicKey(key), envelope, kitchen.toFile(), root, BUILD, true);
    byte[] page = Files.readAllBytes(kitchen.resolve("framework.html"));
    // Flips one bit of the second-to-last byte; the file length stays the same, so a length check
    // alone would not notice the change.
    page[page.length - 2] ^= 1;
    Files.write(kitchen.resolve("framework.html"), page);
    try {
      new NativeContentStore(context, NativeContentManifest.publicKey(key), envelope, kitchen.toFile(), root, BUILD, true);
      fail("A changed kitchen file was accepted");
    } catch (Exception expected) { }
  }
}
