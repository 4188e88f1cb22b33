package com.altavan.ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupDownloadTest {
  @Test public void pinnedBlobIsSavedIntoThePickedDocument() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    WebView page = new WebView(activity);
    page.loadUrl("http://127.0.0.1:3093/framework");
    BackupDownload download = new BackupDownload(activity, page, () -> true);
    byte[] data = new byte[100_000];
    for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);

    // Plays the page: the pin exists, one chunk is ready, then the stream is done.
    download.start("blob:http://127.0.0.1:3093/backup", null, "application/octet-stream");
    shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(
        "{\"state\":\"ready\",\"data\":\"" + Base64.encodeToString(data, Base64.NO_WRAP) + "\",\"size\":100000}");
    shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1));
    shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(
        "{\"state\":\"done\",\"size\":100000,\"name\":\"kitchen.frbackup\",\"type\":\"application/octet-stream\"}");
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());

    File chosen = new File(activity.getFilesDir(), "chosen.frbackup");
    Uri uri = Uri.fromFile(chosen);
    shadowOf(activity.getContentResolver()).registerOutputStream(uri, new FileOutputStream(chosen));
    assertTrue(download.result(BackupDownload.SAVE_DOCUMENT, Activity.RESULT_OK, new Intent().setData(uri)));
    // The copy runs on its own thread and reports back through the main looper.
    for (int wait = 0; ShadowToast.getTextOfLatestToast() == null; wait++) {
      if (wait > 1000) fail("The copy did not report back.");
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals("File saved", ShadowToast.getTextOfLatestToast());
    assertArrayEquals(data, Files.readAllBytes(chosen.toPath()));
  }

  @Test public void copyStopsOnceTheExportIsNoLongerCurrent() throws Exception {
    File source = File.createTempFile("export", ".tmp");
    Files.write(source.toPath(), new byte[200_000]);
    AtomicInteger checks = new AtomicInteger();
    boolean[] closed = new boolean[1];
    ByteArrayOutputStream destination = new ByteArrayOutputStream() {
      @Override public void close() { closed[0] = true; }
    };
    try {
      ExportCopy.copy(source, destination, () -> checks.incrementAndGet() < 2);
      fail();
    } catch (InterruptedIOException expected) { }
    assertEquals(65_536, destination.size());
    assertTrue(closed[0]);
    try { ExportCopy.copy(source, null, () -> true); fail(); } catch (java.io.IOException expected) { }
    // A staged file that grows after the copy began is not reported as saved.
    checks.set(0);
    try {
      ExportCopy.copy(source, new ByteArrayOutputStream(), () -> {
        if (checks.incrementAndGet() == 1) {
          try { Files.write(source.toPath(), new byte[1], StandardOpenOption.APPEND); } catch (Exception e) { throw new AssertionError(e); }
        }
        return true;
      });
      fail();
    } catch (java.io.IOException expected) {
      assertEquals("The export was not copied completely.", expected.getMessage());
    }
    source.delete();
  }
}
