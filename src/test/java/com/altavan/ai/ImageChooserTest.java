/*
 * Drives ImageChooser in a Robolectric activity the way a WebView file input would: open with
 * FileChooserParams, then feed back activity results, permission answers or a cancel. Answers
 * records every value a callback receives, so the tests can check that each callback is answered
 * exactly once. The answer holds URIs on success and null when the request is replaced, refused or
 * cancelled. One test covers picking from content providers; the other covers the camera path,
 * with its permission request and the capture file in the cache directory.
 */
package com.altavan.ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The page's file input gets picked images or a camera photo, and every callback one answer. */
@RunWith(RobolectricTestRunner.class)
public class ImageChooserTest {
  /**
   * setup() takes the activity through create, start and resume, so it can start activities and
   * request permissions.
   */
  final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  final ShadowActivity shadow = shadowOf(activity);
  final ImageChooser chooser = new ImageChooser(activity);

  /** Records every answer a callback gets. */
  static final class Answers implements ValueCallback<Uri[]> {
    final List<Uri[]> values = new ArrayList<>();
    @Override public void onReceiveValue(Uri[] value) { values.add(value); }
  }

  /**
   * FileChooserParams for an image input: multiple selects MODE_OPEN_MULTIPLE, and capture sets
   * isCaptureEnabled.
   */
  static WebChromeClient.FileChooserParams params(boolean multiple, boolean capture) {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return multiple ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
      @Override public boolean isCaptureEnabled() { return capture; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }

  @Test public void picksImagesAndAnswersEachCallbackOnce() throws Exception {
    Answers picked = new Answers(), replaced = new Answers(), cancelled = new Answers();
    // open returns true and starts a picker for result, which the shadow records.
    assertTrue(chooser.open(picked, params(true, false)));
    ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
    assertEquals("image/*", pick.intent.getType());
    assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    Uri a = Uri.parse("content://media/1"), b = Uri.parse("content://media/2");
    // The two picked items arrive as ClipData, the form a multiple pick returns.
    ClipData clip = ClipData.newRawUri("", a);
    clip.addItem(new ClipData.Item(b));
    Intent data = new Intent();
    data.setClipData(clip);
    chooser.result(pick.requestCode, Activity.RESULT_OK, data);
    // The repeated result must not reach the callback a second time.
    chooser.result(pick.requestCode, Activity.RESULT_OK, data);
    assertEquals(1, picked.values.size());
    assertArrayEquals(new Uri[] {a, b}, picked.values.get(0));

    // A second open answers the first with null; cancel answers the second, once.
    chooser.open(replaced, params(false, false));
    chooser.open(cancelled, params(false, false));
    chooser.cancel();
    chooser.cancel();
    // A result for the first request code, arriving after the cancel, reaches neither callback.
    chooser.result(pick.requestCode, Activity.RESULT_OK, data);
    assertEquals(1, replaced.values.size());
    assertNull(replaced.values.get(0));
    assertEquals(1, cancelled.values.size());
    assertNull(cancelled.values.get(0));
  }

  // FileProvider keeps the capture root of the first test sandbox that used it, so all camera
  // cases stay in this one test.
  @Test public void asksForTheCameraThenTakesAPhotoAndRemovesAnUnusedOne() throws Exception {
    Answers refused = new Answers(), photo = new Answers(), abandoned = new Answers();
    chooser.open(refused, params(false, true));
    // Without the camera permission, open asks for it with request code 103 before any camera
    // intent is started.
    assertEquals(Manifest.permission.CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);
    assertEquals(103, shadow.getLastRequestedPermission().requestCode);
    chooser.permission(false);
    // The late grant finds the callback already answered and adds nothing.
    chooser.permission(true);
    assertEquals(1, refused.values.size());
    assertNull(refused.values.get(0));

    shadow.grantPermissions(Manifest.permission.CAMERA);
    chooser.open(photo, params(false, true));
    ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
    // The camera app writes to this output URI, served under the capture-files authority.
    Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertTrue(output.toString().startsWith("content://com.altavan.ai.capture-files/captures/"));
    File file = new File(new File(activity.getCacheDir(), "captures"), output.getLastPathSegment());
    // Writes bytes into the capture file as the camera app would.
    try (FileOutputStream out = new FileOutputStream(file)) { out.write(new byte[] {(byte) 0xff, (byte) 0xd8}); }
    // The camera returns no data intent, so the answer is the output URI itself, and the written
    // file is kept.
    chooser.result(capture.requestCode, Activity.RESULT_OK, null);
    assertEquals(1, photo.values.size());
    assertArrayEquals(new Uri[] {output}, photo.values.get(0));
    assertTrue(file.exists());

    // Cancelling while the camera app is open removes the file it was to write and ignores its late result.
    chooser.open(abandoned, params(false, true));
    capture = shadow.getNextStartedActivityForResult();
    file = new File(new File(activity.getCacheDir(), "captures"),
        ((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
    // The capture file already exists as soon as the camera intent has started.
    assertTrue(file.exists());
    chooser.cancel();
    chooser.result(capture.requestCode, Activity.RESULT_OK, null);
    assertFalse(file.exists());
    assertEquals(1, abandoned.values.size());
    assertNull(abandoned.values.get(0));
  }
}
