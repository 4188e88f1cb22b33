/*
 * These tests cover content updates to the kitchen. Each test publishes a signed, edited copy of
 * the kitchen to the feed directory. The page side is played by posting commands on the
 * AltavanAIUpdates channel and clicking the resulting dialogs. Outcomes are read from the served
 * buildId and framework page, from the lines the app logs, and from the files left under
 * content-updates-v1. Each test opens a fresh process with the kitchen shown and ends by closing
 * the phone and unpublishing the feed.
 */
package com.altavan.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.AndroidKeyStoreStandIn;
import standin.ContentSigner;
import standin.Phone;

/**
 * Content updates from content.updates.example (the internet stand-in, which stubs/up starts):
 * the page asks on the AltavanAIUpdates channel, the app downloads the changed files, activates
 * the new kitchen and keeps it once the page reports ready, or rolls it back.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentUpdateTest {
  /**
   * The build the published update declares; build() must report it once the update is active.
   */
  static final String NEW_BUILD = "0.2.0-ai-preview-20261124093000-5e1f0c2a";
  static final Path KITCHEN = Path.of("src/main/assets/kitchen");
  static final Path FEED = Path.of("target/standins/internet");
  /**
   * Collects every line the phone logs, so tests can check the order of cache clearing, recreation
   * and loading.
   */
  final List<String> log = new ArrayList<>();
  Phone phone;

  @Before public void kitchenOpen() throws Exception {
    AndroidKeyStoreStandIn.install();
    Phone.newProcess();
    phone = Phone.start(log::add);
    assertTrue(phone.screen(), phone.await(phone::kitchenShown, 60_000));
  }

  /**
   * The phone is closed before the feed is unpublished, and unpublishing follows every test, even
   * a failed one.
   */
  @After public void unpublish() throws Exception {
    phone.close();
    ContentSigner.unpublish(FEED);
  }

  /** Signs the kitchen with its framework page changed as a build of this revision and gives it to the feed. */
  static Path publish(long revision, UnaryOperator<String> framework) throws Exception {
    // Only framework.html is changed, by the given function, in a copy of the kitchen assets; the
    // copy's path is returned so tests can read the edited page.
    Path kitchen = ContentSigner.edited(KITCHEN, "framework.html", framework);
    // Signed as NEW_BUILD at the given revision with version 0.2.19, against the baseline
    // description in the assets.
    ContentSigner.publish(kitchen, ContentSigner.sign(kitchen, NEW_BUILD, revision, "0.2.19",
        Files.readAllBytes(Path.of("src/main/assets/content-update-baseline.json"))), FEED);
    return kitchen;
  }

  String build() throws Exception {
    return phone.fetch("GET", "/api/app-version", Map.of(), null).json().getString("buildId");
  }

  /**
   * String.valueOf turns a missing message into "null", so a dialog without a message simply does
   * not match.
   */
  boolean dialog(String message) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
  }

  /** Nothing was staged or activated: the baseline is served and no snapshot was kept. */
  void kitchenKept() throws Exception {
    assertEquals(KitchenStartTest.BUILD, build());
    File root = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "content-updates-v1");
    // Entries whose names start with "shell" are ignored; besides them, only "active" may exist,
    // meaning nothing was staged and no snapshot was kept.
    assertEquals(List.of("active"), Stream.of(root.list()).filter(name -> !name.startsWith("shell"))
        .collect(Collectors.toList()));
  }

  @Test public void updateFromCheckToAcknowledgedServesTheNewBuildFromNowOn() throws Exception {
    publish(2, page -> page.replace("<h1>Your kitchen</h1>", "<h1>Your kitchen, this week</h1>"));
    phone.post("AltavanAIUpdates", "get-update-status");
    List<String> events = new ArrayList<>();
    // The list is cleared and refilled on each poll, so its size counts every status event so far;
    // "altavan-ai-update-status " is 25 characters, hence substring(25).
    assertTrue(phone.await(() -> {
      events.clear();
      phone.events.stream().filter(event -> event.startsWith("altavan-ai-update-status "))
          .forEach(event -> events.add(event.substring(25)));
      return events.size() == 2;
    }, 30_000));
    JSONObject checking = new JSONObject(events.get(0)), available = new JSONObject(events.get(1));
    assertEquals("checking", checking.getString("state"));
    assertEquals("update-available", available.getString("state"));
    assertEquals("0.2.19", available.getString("availableVersion"));

    phone.post("AltavanAIUpdates", "check-updates");
    // The progress dialog's custom view holds the status text as its first child.
    LinearLayout progress = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    assertEquals("Checking for changed files…", ((TextView) progress.getChildAt(0)).getText().toString());
    assertTrue(phone.await(() -> dialog("A verified development update is ready. Only changed application files"
        + " will download. Your saved kitchen is kept."), 30_000));
    // The positive button accepts the update described in the message.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(phone.screen(), phone.await(() -> "Update complete. Your kitchen is ready."
        .equals(ShadowToast.getTextOfLatestToast()), 60_000));
    // The caches were cleared on the kitchen page itself, then the activity was recreated and
    // loaded the kitchen straight away.
    List<String> steps = log.stream().filter(line -> line.startsWith("The ") || line.startsWith("WebView loads"))
        .collect(Collectors.toList());
    // The last three logged steps must be cache clearing, recreation and loading the kitchen, in
    // that order.
    assertEquals(List.of("The page clears its caches", "The activity was recreated", "WebView loads " + KitchenStartTest.KITCHEN),
        steps.subList(steps.size() - 3, steps.size()));
    assertTrue(phone.kitchenShown());
    assertEquals(NEW_BUILD, build());
    assertTrue(phone.fetch("GET", "/framework", Map.of(), null).text().contains("Your kitchen, this week"));

    // A new process must keep serving the new build.
    phone.close();
    Phone.newProcess();
    phone = Phone.start(log::add);
    assertTrue(phone.screen(), phone.await(phone::kitchenShown, 60_000));
    assertEquals(NEW_BUILD, build());
  }

  @Test public void kitchenThatNeverReportsReadyIsRolledBackAfter45Seconds() throws Exception {
    // Removes every line that mentions 'ready:', so the new kitchen never reports ready.
    publish(2, page -> page.replaceAll("(?m)^.*'ready:'.*$", ""));
    phone.post("AltavanAIUpdates", "install-update");
    assertTrue(phone.screen(), phone.await(() -> log.contains("The activity was recreated")
        && log.get(log.size() - 1).equals("WebView loads " + KitchenStartTest.KITCHEN), 60_000));
    assertEquals(NEW_BUILD, build());
    // Half a second of pumping lets the page render; it must still be on the loading screen.
    phone.pump(500);
    assertTrue(phone.screen(), phone.screen().startsWith("loading: Opening your kitchen…"));

    // The log is cleared so that the rollback's own steps are checked.
    log.clear();
    // 46 seconds of main-looper time passes the 45-second limit, so the rollback's delayed task
    // runs.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
    assertTrue(phone.screen(), phone.await(() -> log.contains("The activity was recreated") && phone.kitchenShown(), 60_000));
    assertEquals("The page clears its caches", log.get(0));
    assertEquals(KitchenStartTest.BUILD, build());
  }

  @Test public void olderRevisionOrAChangedObjectWithAnotherHashIsRefusedAndTheKitchenKept() throws Exception {
    // Revision 0 is older than the installed content and must be refused.
    publish(0, page -> page.replace("<h1>Your kitchen</h1>", "<h1>Your older kitchen</h1>"));
    phone.post("AltavanAIUpdates", "check-updates");
    assertTrue(phone.await(() -> dialog("The changed-files update could not be completed. The published content"
        + " revision is older or does not match this app. Your kitchen is kept."), 30_000));
    kitchenKept();

    // The feed serves other bytes of the same size under the changed page's hash.
    Path page = publish(2, text -> text.replace("<h1>Your kitchen</h1>", "<h1>Your kitchen, this week</h1>"))
        .resolve("framework.html");
    // Objects are stored under their SHA-256 name; replacing "this week" with "this wEEk" keeps
    // the size but changes the bytes, so only the hash check can catch it.
    String sha256 = ConnectCrypto.hash(Files.readAllBytes(page));
    Path object = FEED.resolve("content/objects/" + sha256);
    Files.writeString(object, Files.readString(page).replace("this week", "this wEEk"));
    phone.post("AltavanAIUpdates", "install-update");
    assertTrue(phone.await(() -> dialog("The changed-files update could not be completed."
        + " A content update file could not be verified."), 30_000));
    kitchenKept();
  }
}
