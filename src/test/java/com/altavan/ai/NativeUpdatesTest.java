/*
 * Runs the native update flow inside a Robolectric phone whose kitchen is shown, with current
 * content and release 0.2.19 (code 27) published on the internet source. AppUpdate helpers call
 * NativeUpdates' steps. The installed app's signing digest cannot match here, so each test checks
 * how far a step gets and which message the page shows. The steps covered are the choice between
 * the public and household manifests, refusal of a wrong package, channel or size, the
 * install-permission detour, the hand-off to the system installer, and the result screen's session
 * match. The refusals here also check that the staged package or its install record is gone.
 */
package com.altavan.ai;

import static com.altavan.ai.AppUpdate.DESKTOP;
import static com.altavan.ai.AppUpdate.INTERNET;
import static com.altavan.ai.AppUpdate.behind;
import static com.altavan.ai.AppUpdate.call;
import static com.altavan.ai.AppUpdate.discover;
import static com.altavan.ai.AppUpdate.generation;
import static com.altavan.ai.AppUpdate.message;
import static com.altavan.ai.AppUpdate.stage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.provider.Settings;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import standin.AndroidKeyStoreStandIn;
import standin.AppRelease;
import standin.ContentSigner;
import standin.DesktopStandIn;
import standin.PairWindows;
import standin.Phone;

/**
 * Native app updates from the app's start against downloads.example and the desktop stand-in
 * (stubs/up). The fixed signing-certificate digest of the installed app cannot pass here, so the
 * page's status and check stop there; the later steps are NativeUpdates' own, begun behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeUpdatesTest {
  /**
   * The ending that verification refusals share. Tests join it to each step's own opening
   * sentence.
   */
  static final String NOT_VERIFIED = "This update could not be verified. Try again later. Your saved kitchen is kept.";
  Phone phone;

  /**
   * The key store hook goes in before the new process starts. The release is published only after
   * the kitchen is shown and its content marked current, so each test starts with version 0.2.18
   * installed and 0.2.19 on offer.
   */
  @Before public void kitchenOpenWithCurrentContentAndANewerRelease() throws Exception {
    AndroidKeyStoreStandIn.install();
    Phone.newProcess();
    phone = Phone.start(line -> { });
    assertTrue(phone.screen(), phone.await(phone::kitchenShown, 60_000));
    AppUpdate.contentCurrent();
    AppRelease.publish(INTERNET, "0.2.19", 27);
  }

  /**
   * Removes the signed content and the releases on both sources, so nothing published by one test
   * is seen by the next.
   */
  @After public void unpublish() throws Exception {
    phone.close();
    ContentSigner.unpublish(INTERNET);
    AppRelease.unpublish(INTERNET);
    AppRelease.unpublish(DESKTOP);
  }

  /**
   * Polls message() for up to 30 seconds. Returns true only if the message becomes exactly this
   * text.
   */
  boolean shows(String text) {
    return phone.await(() -> message().equals(text), 30_000);
  }

  @Test public void pageStatusAndCheckStopAtTheInstalledIdentity() throws Exception {
    phone.post("AltavanAIUpdates", "get-update-status");
    // Waits until the last event is neither empty nor still in the checking state, so the status
    // parsed below is the final one.
    assertTrue(phone.await(() -> !AppUpdate.lastEvent(phone).contains("checking")
        && !AppUpdate.lastEvent(phone).isEmpty(), 30_000));
    JSONObject status = new JSONObject(AppUpdate.lastEvent(phone));
    assertEquals("unavailable", status.getString("state"));
    assertEquals("0.2.18", status.getString("currentVersion"));
    assertTrue(status.isNull("availableVersion"));

    // The check stops at the installed identity, so it ends in the verification refusal rather
    // than in a found update.
    phone.post("AltavanAIUpdates", "check-updates");
    assertTrue(message(), shows("Could not check for updates. " + NOT_VERIFIED));
  }

  @Test public void publicManifestWinsUnlessTheHouseholdOneIsNewerAndTheChosenPackageDownloads() throws Exception {
    phone.post("AltavanAIConnection", "connect-windows");
    PairWindows.paste(phone, DesktopStandIn.link());
    assertTrue(phone.screen(), phone.await(phone::kitchenShown, 60_000));
    // With both sources at 0.2.19 (code 27), the public source is chosen. Publishing 0.2.20 (code
    // 28) on the desktop makes the household manifest newer, so it wins. It counts as publicly
    // verified only while the public release is published.
    AppRelease.publish(DESKTOP, "0.2.19", 27);
    NativeUpdateSource.Selected selected = discover(phone);
    assertTrue(selected.source.online);
    assertEquals(27, selected.manifest.versionCode);

    AppRelease.publish(DESKTOP, "0.2.20", 28);
    selected = discover(phone);
    assertEquals("10.77.0.1", selected.source.household.addresses.get(0));
    assertEquals("0.2.20", selected.manifest.nativeVersion);
    assertTrue(selected.publicVerified);
    AppRelease.unpublish(INTERNET);
    assertFalse(discover(phone).publicVerified);

    // The whole package arrives; its verification refuses it, as its signer is not the fixed one.
    AppUpdate.download(phone, selected);
    assertTrue(message(), shows("The update could not be prepared. " + NOT_VERIFIED));
    // The refused package leaves nothing in the native-updates cache folder.
    assertEquals(0, new File(phone.activity.getCacheDir(), "native-updates").list().length);
  }

  @Test public void manifestOfAnotherPackageOrChannelAndAPackageOfAnotherSizeAreRefused() throws Exception {
    // Each row gives a channel, a package name and the expected refusal: the right channel with
    // another package, then the right package on the stable channel.
    for (String[] mistake : new String[][] {{"development", "com.altavan.ai.beta",
        "The update is not a matching Altavan AI development package."},
        {"stable", "com.altavan.ai", "Only verified AI development updates are supported here."}}) {
      AppRelease.publish(INTERNET, "0.2.19", 27, mistake[0], mistake[1]);
      // The generation token is read before the call and passed in. fetchManifest runs with the
      // install-check budget as its deadline, and its refusal surfaces as an
      // IllegalArgumentException.
      long token = generation(phone);
      Exception refused = assertThrows(IllegalArgumentException.class, () -> behind(phone, () -> call(phone,
          "fetchManifest", NativeUpdateSource.online(), token, false, NativeOnlineUpdates.deadline(NativeOnlineUpdates.INSTALL_CHECK_BUDGET))));
      assertEquals(mistake[2], refused.getMessage());
    }

    AppRelease.publish(INTERNET, "0.2.19", 27);
    NativeUpdateSource.Selected selected = discover(phone);
    // The package on offer changed after its manifest was read.
    File apk = AppRelease.apk(INTERNET).toFile();
    // Drops the last byte of the published package after its manifest was read. The download fails
    // on size and gets the connection message rather than the verification one.
    Files.write(apk.toPath(), Arrays.copyOf(Files.readAllBytes(apk.toPath()), (int) apk.length() - 1));
    AppUpdate.download(phone, selected);
    assertTrue(message(), shows("The update could not be prepared. Connect to the Internet and try again, or keep"
        + " your household Windows app open on home Wi-Fi. Your saved kitchen is kept."));
  }

  @Test public void permissionStep219ReturnsToTheVerificationAgain() throws Exception {
    shadowOf(phone.activity.getPackageManager()).setCanRequestPackageInstalls(false);
    NativeUpdateSource.Selected selected = discover(phone);
    // The first round keeps the permission refused and the second grants it. Each round stages a
    // fresh package, because either outcome deletes it.
    for (boolean allowed : new boolean[] {false, true}) {
      File apk = stage(phone, selected);
      call(phone, "preparePermission", generation(phone));
      PairWindows.click(phone, AlertDialog.BUTTON_POSITIVE);
      // The settings screen is started for a result with INSTALL_PERMISSION and this app's package
      // URI, so its return comes back to NativeUpdates.
      ShadowActivity.IntentForResult settings = shadowOf(phone.activity).getNextStartedActivityForResult();
      assertEquals(NativeUpdates.INSTALL_PERMISSION, settings.requestCode);
      assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
      assertEquals("package:com.altavan.ai", settings.intent.getDataString());
      shadowOf(phone.activity.getPackageManager()).setCanRequestPackageInstalls(allowed);
      AppUpdate.returnFrom(phone, settings.intent);
      // Allowed, the staged package is verified once more before the hand-off, and refused.
      assertTrue(message(), shows(allowed ? "Android could not prepare the update. " + NOT_VERIFIED
          : "Android did not allow app updates. Your existing app and kitchen are unchanged. Your saved kitchen is kept."));
      assertFalse(apk.exists());
    }
  }

  @Test public void handOff220OnlyToASystemInstallerThroughTheFileProvider() throws Exception {
    NativeUpdateSource.Selected selected = discover(phone);
    File apk = stage(phone, selected);
    // An installer that is not a system app, or a file outside the update folder: refused.
    ComponentName installer = AppUpdate.systemInstaller(phone.activity);
    ApplicationInfo app = shadowOf(phone.activity.getPackageManager())
        .getInternalMutablePackageInfo(installer.getPackageName()).applicationInfo;
    app.flags &= ~ApplicationInfo.FLAG_SYSTEM;
    assertEquals("Android's installation confirmation could not be verified.",
        assertThrows(IOException.class, () -> NativeUpdates.verifiedSystemInstaller(phone.activity, apk)).getMessage());
    app.flags |= ApplicationInfo.FLAG_SYSTEM;
    // Same name and bytes, but in the cache root instead of the update folder, so the file itself
    // is refused.
    File outside = new File(phone.activity.getCacheDir(), apk.getName());
    Files.copy(apk.toPath(), outside.toPath());
    assertEquals("The protected update file is unavailable.",
        assertThrows(IOException.class, () -> NativeUpdates.verifiedSystemInstaller(phone.activity, outside)).getMessage());

    Intent install = AppUpdate.handOff(phone, apk, selected.manifest);
    assertEquals(installer, install.getComponent());
    // The installer gets read access to the intent's data URI, mirrored in its clip data. The
    // provider serves exactly the staged file's name and length.
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    assertEquals(install.getData(), install.getClipData().getItemAt(0).getUri());
    assertEquals(apk.getName() + ", " + apk.length() + " bytes", AppUpdate.provided(phone.activity, install));
    assertEquals(NativeUpdates.INSTALL_CONFIRMATION, shadowOf(phone.activity).getNextStartedActivityForResult().requestCode);
    // A content URI of the capture-files authority is refused, so the grant is limited to the
    // update provider's files.
    assertThrows(IllegalArgumentException.class, () -> NativeUpdates.grantSystemInstaller(phone.activity,
        new Intent(install).setData(Uri.parse("content://com.altavan.ai.capture-files/x.apk"))));

    // The installer comes back without installing: the staged package and its record go.
    AppUpdate.returnFrom(phone, install);
    // Returning from the installer without an install deletes the staged package and clears the
    // external-install record.
    assertTrue(message(), shows("The update was not completed. Your kitchen is kept. Choose Update to try again."));
    assertFalse(apk.exists());
    assertFalse(NativeUpdateInstallState.external(phone.activity));
  }

  @Test public void resultScreenRefusesAnIntentOfNoSavedSession() throws Exception {
    NativeUpdateManifest manifest = discover(phone).manifest;
    String nonce = ConnectCrypto.encode(new byte[32]);
    // Saves session 7 with one nonce. The intent below carries the same session id but another
    // nonce, so it must not be taken as the saved session.
    NativeUpdateInstallState.save(phone.activity, 7, nonce, manifest);
    Intent stranger = new Intent(NativeUpdateInstallState.ACTION).setClass(phone.activity, NativeUpdateResultActivity.class)
        .putExtra(NativeUpdateInstallState.NONCE, ConnectCrypto.encode(new byte[] {1}))
        .putExtra(PackageInstaller.EXTRA_SESSION_ID, 7)
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED);
    // setup() runs the activity's start, where it checks the intent against the saved session.
    ActivityController<NativeUpdateResultActivity> result = Robolectric.buildActivity(
        NativeUpdateResultActivity.class, stranger).setup();
    assertEquals("Android did not return a matching update session. Your saved kitchen is kept.",
        ShadowToast.getTextOfLatestToast());
    Intent kitchen = shadowOf(result.get()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), kitchen.getComponent().getClassName());
    // The kitchen is restarted in a new, cleared task and the result screen finishes. The saved
    // nonce stays, so the real result can still arrive.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, kitchen.getFlags());
    assertTrue(result.get().isFinishing());
    assertEquals(nonce, NativeUpdateInstallState.preferences(phone.activity).getString("nonce", null));

    // The saved session's own result is taken: cancelled, its record is cleared.
    Robolectric.buildActivity(NativeUpdateResultActivity.class,
        new Intent(stranger).putExtra(NativeUpdateInstallState.NONCE, nonce)).setup();
    // With the saved nonce, the aborted status reads as a cancel and the saved record is cleared.
    assertEquals("The update was cancelled. Your app and saved kitchen are unchanged.", ShadowToast.getTextOfLatestToast());
    assertNull(NativeUpdateInstallState.preferences(phone.activity).getString("nonce", null));
  }
}
