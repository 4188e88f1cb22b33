/*
 * Exercises MainActivity's page tools from a shown kitchen page. The tests cover the file chooser
 * and camera capture, pinned blob exports into a chosen document, the HEIF normalize route, the
 * public lookup and import routes, the sign-in window, page camera permission, and the handling of
 * links, windows and back. The WebView is driven by calling the clients MainActivity set on it,
 * and Robolectric's shadow activity plays the system's activity and permission results. Shared
 * helpers build navigation requests, popups, permission answers, view lookups and dialog reads.
 * PinnedBlob plays the page's side of an export by answering each script the app evaluates.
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
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.AndroidKeyStoreStandIn;
import standin.Phone;
import standin.WebViewStandIn;

/**
 * The page's tools in MainActivity, each used from a trusted kitchen page after the app's start. The
 * run plays the WebView through the clients MainActivity set on it, and the system through
 * Robolectric (activity and permission results).
 */
@RunWith(RobolectricTestRunner.class)
public class PageToolsTest {
  /**
   * The kitchen address the start is expected to show, shared with KitchenStartTest.
   */
  static final String KITCHEN = KitchenStartTest.KITCHEN;
  static final String STATE = "Zq3vN8xKp2LmT5wR9yB4cD7fG1hJ6sAe";
  /**
   * A callback on the app's own origin carrying the state this sign-in expects. SIGN_IN embeds it,
   * URI-encoded, as callback_url.
   */
  static final String CALLBACK = Phone.ORIGIN + "/openrouter/callback?state=" + STATE;
  /**
   * SIGN_IN has the exact sign-in shape: callback_url, code_challenge and the S256 method.
   * Changing only the method to plain makes it an ordinary external link, as the sign-in test
   * shows.
   */
  static final String SIGN_IN = "https://openrouter.ai/auth?callback_url=" + Uri.encode(CALLBACK)
      + "&code_challenge=E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM&code_challenge_method=S256";
  /** One answer, null. */
  static final List<Uri[]> NULL_ONCE = Collections.singletonList(null);
  Phone phone;
  ShadowActivity system;

  /**
   * Installs the key store hook before a new process, then waits up to a minute for the kitchen.
   * system is the activity's shadow: it starts no real activity and keeps each started intent for
   * the tests to read and answer.
   */
  @Before public void openTheKitchen() throws Exception {
    AndroidKeyStoreStandIn.install();
    Phone.newProcess();
    phone = Phone.start(line -> { });
    assertTrue(phone.screen(), phone.await(phone::kitchenShown, 60_000));
    system = shadowOf(phone.activity);
  }

  @After public void closeTheApp() throws Exception {
    phone.close();
    Phone.newProcess();
  }

  WebChromeClient chrome() { return shadowOf(phone.browser).getWebChromeClient(); }

  /**
   * A main-frame GET with no headers that is not a redirect. Only the URL and the gesture flag
   * vary between calls.
   */
  static WebResourceRequest request(String url, boolean gesture) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /** The WebView asks the app about a top-level navigation and loads the page unless it is blocked. */
  boolean navigate(String url, boolean gesture) {
    // A true answer from shouldOverrideUrlLoading means the app took the URL itself, so only false
    // leads to loadUrl. The pump lets posted work run before the caller checks.
    WebViewClient client = shadowOf(phone.browser).getWebViewClient();
    boolean blocked = client.shouldOverrideUrlLoading(phone.browser, request(url, gesture));
    if (!blocked) phone.browser.loadUrl(url);
    phone.pump(100);
    return blocked;
  }

  /** The page opens a window: the app hands the WebView a popup, whose first URL the app then decides on. */
  WebView popup(String url, boolean gesture) {
    // onCreateWindow must accept the window and place a popup WebView in the transport. The
    // popup's own client must then claim its first URL, which leaves the decision to the app.
    WebView.WebViewTransport transport = phone.browser.new WebViewTransport();
    assertTrue(chrome().onCreateWindow(phone.browser, false, gesture,
        Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
    WebView popup = transport.getWebView();
    assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request(url, gesture)));
    phone.pump(100);
    return popup;
  }

  /** The system's permission dialog, open for CAMERA, is answered. */
  void permissionResult(boolean granted) {
    // The permission prompt appears as a started activity with the request-permissions action. The
    // result is fed back with matching name and result extras for CAMERA, and on a grant the
    // shadow also holds the permission.
    Intent dialog = system.getNextStartedActivity();
    assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", dialog.getAction());
    if (granted) system.grantPermissions(Manifest.permission.CAMERA);
    system.receiveResult(dialog, Activity.RESULT_OK, new Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.CAMERA})
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
            new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
  }

  /**
   * The banner is the parent of the Cancel sign-in button. The call throws if that button is not
   * in the window, because find then returns null.
   */
  View banner() { return (View) find(phone.activity.getWindow().getDecorView(), "Cancel sign-in").getParent(); }

  /**
   * Depth-first search of the view tree for the first TextView whose text equals the given text
   * exactly. Returns null if there is none.
   */
  static TextView find(View view, String text) {
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      TextView found = find(((ViewGroup) view).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  /** The message of the dialog shown since the last call, if any. */
  static String dialog() {
    // Reads, then resets, the latest dialog, so each call sees only dialogs shown since the
    // previous call. Returns null when none was shown.
    String message = ShadowAlertDialog.getLatestAlertDialog() == null ? null
        : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    ShadowAlertDialog.reset();
    return message;
  }

  @Test public void fileInputGetsPickedImagesOrACameraPhoto() throws Exception {
    ImageChooserTest.Answers picked = new ImageChooserTest.Answers();
    // params(true, false) asks for several files without capture, so the app opens an image
    // content picker that allows multiple choices.
    assertTrue(chrome().onShowFileChooser(phone.browser, picked, ImageChooserTest.params(true, false)));
    Intent pick = system.getNextStartedActivity();
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    assertEquals("image/*", pick.getType());
    assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    Uri first = Uri.parse("content://media/external/images/1"), second = Uri.parse("content://media/external/images/2");
    // The picker returns its choices in clip data, and the page gets them back in the same order.
    ClipData clip = ClipData.newRawUri("", first);
    clip.addItem(new ClipData.Item(second));
    Intent chosen = new Intent();
    chosen.setClipData(clip);
    system.receiveResult(pick, Activity.RESULT_OK, chosen);
    assertArrayEquals(new Uri[] {first, second}, picked.values.get(0));

    // Cancelled picker and refused camera: the page hears null.
    ImageChooserTest.Answers cancelled = new ImageChooserTest.Answers(), refused = new ImageChooserTest.Answers();
    chrome().onShowFileChooser(phone.browser, cancelled, ImageChooserTest.params(false, false));
    pick = system.getNextStartedActivity();
    assertFalse(pick.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
    system.receiveResult(pick, Activity.RESULT_CANCELED, null);
    chrome().onShowFileChooser(phone.browser, refused, ImageChooserTest.params(false, true));
    // With capture asked for and CAMERA not held, the app first requests the permission with code
    // 103 and starts nothing until it is answered.
    assertEquals(103, system.getLastRequestedPermission().requestCode);
    permissionResult(false);
    assertEquals(NULL_ONCE, cancelled.values);
    assertEquals(NULL_ONCE, refused.values);
    // Each refusal ends with exactly one null answer, and no picker or camera is left to start.
    assertNull(system.getNextStartedActivity());

    // Capture: CAMERA asked with 103, then the camera app writes its photo to the capture file.
    ImageChooserTest.Answers photo = new ImageChooserTest.Answers();
    chrome().onShowFileChooser(phone.browser, photo, ImageChooserTest.params(false, true));
    permissionResult(true);
    Intent camera = system.getNextStartedActivity();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    // The photo target is a content URI of the capture-files provider. It maps to the captures
    // folder under the cache dir, so the camera app writes into a file the app owns.
    Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals("com.altavan.ai.capture-files", output.getAuthority());
    // The camera app writes the file the capture root shares as captures/<name>.
    File shot = new File(new File(phone.activity.getCacheDir(), "captures"), output.getLastPathSegment());
    assertEquals("/captures/" + shot.getName(), output.getPath());
    byte[] jpeg = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9};
    Files.write(shot.toPath(), jpeg);
    system.receiveResult(camera, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[] {output}, photo.values.get(0));
    // The page gets the same URI the camera wrote to, and the file keeps the bytes the camera
    // wrote.
    assertArrayEquals(jpeg, Files.readAllBytes(shot.toPath()));
  }

  /** The page's side of native-download-pin.js for one pinned blob, answering BackupDownload's scripts. */
  static final class PinnedBlob implements Function<WebViewStandIn.Script, String> {
    /**
     * The blob URL whose pin lookup this instance answers.
     */
    final String url;
    final byte[] data;
    /** The export's window key while the page holding it is shown; the stream so far and whether its next chunk is there. */
    String key;
    int offset;
    boolean held;
    /** The size the pin's ticket reports. */
    int size;

    PinnedBlob(String url, byte[] data) { this.url = url; this.data = data; size = data.length; }

    /**
     * Answers three kinds of script. The pin lookup for url returns true and records the key found
     * in its source. A script naming the key and setting the loading state advances the stream by
     * one chunk of 262144 bytes. Any other script naming the key reads the state: loading while
     * held, done at the end, otherwise ready with the next chunk in Base64. Scripts that lack the
     * key get null, as does every script once key is cleared.
     */
    @Override public String apply(WebViewStandIn.Script script) {
      String source = script.source;
      if (source.contains("__frAiDownloadPins?.get(" + JSONObject.quote(url) + ")")) {
        // The key is cut from the script text between const k=" and ",ticket=, where 9 skips the
        // nine characters of const k=". A change to that wording in the app's script breaks this.
        key = source.substring(source.indexOf("const k=\"") + 9, source.indexOf("\",ticket="));
        return "true";
      }
      if (key == null || !source.contains(JSONObject.quote(key))) return null;
      // offset never passes data.length. For 400000 bytes it goes 0, then 262144, then 400000, and
      // the next read reports done.
      if (source.contains("s.state='loading'")) { offset = Math.min(data.length, offset + 262144); return null; }
      try {
        // The name holds a slash and a question mark, which the save dialog's title shows as
        // underscores.
        JSONObject state = new JSONObject().put("size", size).put("name", "my/kitchen?.frbackup")
            .put("type", "application/x-altavan-backup");
        // While held, the page reports loading with no data, which keeps the app waiting without
        // moving the stream on.
        if (held) return state.put("state", "loading").put("data", "").toString();
        if (offset == data.length) return state.put("state", "done").put("data", "").toString();
        byte[] slice = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + 262144));
        return state.put("state", "ready").put("data", Base64.encodeToString(slice, Base64.NO_WRAP)).toString();
      } catch (Exception e) { throw new AssertionError(e); }
    }
  }

  /**
   * An export in progress shows as a cache file whose name starts with ai-export-. The tests use
   * it to see an export staged and later removed.
   */
  static boolean staged(Activity activity) {
    String[] names = activity.getCacheDir().list();
    return names != null && Arrays.stream(names).anyMatch(name -> name.startsWith("ai-export-"));
  }

  @Test public void exportStreamsThePinnedBlobIntoTheChosenDocument() throws Exception {
    // The pin script must be registered to run at document start, before the page's own scripts.
    assertTrue(WebViewStandIn.documentStartScripts(phone.browser).stream().anyMatch(s -> s.contains("__frAiDownloadPins")));
    byte[] data = new byte[400_000];
    // 400000 bytes take one full chunk and a short last one of 137856 bytes. The varying fill
    // would catch chunks written out of order.
    for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7 + i / 1000);
    PinnedBlob blob = new PinnedBlob("blob:" + Phone.ORIGIN + "/6f1c0a52-93a4-4b8e-a1f0-2d7c5e9b3a18", data);
    phone.scripts = blob;
    // The download starts the export. The app first checks the pin, then asks for a document to
    // create with request code 105.
    shadowOf(phone.browser).getDownloadListener().onDownloadStart(blob.url, "", "attachment", "application/octet-stream", data.length);
    assertTrue(phone.await(() -> shadowOf(phone.activity).peekNextStartedActivityForResult() != null, 10_000));
    ShadowActivity.IntentForResult save = system.getNextStartedActivityForResult();
    assertEquals(105, save.requestCode);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
    assertEquals("my_kitchen_.frbackup", save.intent.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("application/x-altavan-backup", save.intent.getType());

    File chosen = new File(phone.activity.getFilesDir(), "Documents-kitchen.frbackup");
    Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Akitchen.frbackup");
    // The shadow resolver writes the chosen document into a file under the files dir, so the saved
    // bytes can be compared with data.
    shadowOf(phone.activity.getContentResolver()).registerOutputStream(document, new FileOutputStream(chosen));
    system.receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(document));
    assertTrue(phone.await(() -> "File saved".equals(ShadowToast.getTextOfLatestToast()), 10_000));
    assertArrayEquals(data, Files.readAllBytes(chosen.toPath()));
    // After the save, the staging file is gone.
    assertFalse(staged(phone.activity));

    // Leaving the page while its stream is read: the new page holds no export, so it stops.
    blob.offset = 0;
    blob.held = true;
    shadowOf(phone.browser).getDownloadListener().onDownloadStart(blob.url, "", "attachment", "", data.length);
    phone.pump(100);
    assertTrue(staged(phone.activity));
    assertFalse(navigate(Phone.ORIGIN + "/privacy", true));
    blob.key = null;
    assertTrue(phone.await(() -> !staged(phone.activity), 5_000));
    assertTrue(dialog().startsWith("This export could not be prepared or was interrupted."));
    // The interrupted export never asks for a document.
    assertNull(system.getNextStartedActivityForResult());
  }

  @Test public void exportRefusesForeignBlobsASecondExportAShortStreamAndAMissingPin() throws Exception {
    PinnedBlob blob = new PinnedBlob("blob:" + Phone.ORIGIN + "/0b6f3e1d-2c4a-4f7e-9d1b-5a8c7e6f4d2b", new byte[10]);
    blob.held = true;
    phone.scripts = blob;
    // A blob from another origin is refused at once with a dialog, before any script is evaluated.
    shadowOf(phone.browser).getDownloadListener().onDownloadStart("blob:https://example.org/1", "", "", "", 1);
    assertEquals("This file cannot be saved from this page. Return to Altavan AI and export again.", dialog());
    shadowOf(phone.browser).getDownloadListener().onDownloadStart(blob.url, "", "", "", 10);
    phone.pump(100);
    // A second pinned URL while the first export is still held gets the busy dialog, and the first
    // export stays staged.
    shadowOf(phone.browser).getDownloadListener().onDownloadStart(blob.url.replace("0b6f", "1b6f"), "", "", "", 10);
    assertEquals("A file is already being saved. Finish or cancel it before starting another export.", dialog());
    // The first export goes on, but its stream ends short of the size its pin reported.
    assertTrue(staged(phone.activity));
    // The pin now reports 11 bytes while the data has 10, so once released the stream ends short,
    // and the app removes the staging file and reports an interruption.
    blob.size = 11;
    blob.held = false;
    assertTrue(phone.await(() -> !staged(phone.activity), 5_000));
    String interrupted = "This export could not be prepared or was interrupted. Your original app data is kept. Update Android System WebView if needed, then export again.";
    assertEquals(interrupted, dialog());
    // No pin for the URL.
    phone.scripts = script -> script.source.contains("__frAiDownloadPins?.get(") ? "false" : null;
    shadowOf(phone.browser).getDownloadListener().onDownloadStart(blob.url, "", "", "", 10);
    phone.pump(100);
    assertEquals(interrupted, dialog());
    assertFalse(staged(phone.activity));
    assertNull(system.getNextStartedActivityForResult());
  }

  static final byte[] HEIF = Base64.decode(
      "AAAAHGZ0eXBoZWljAAAAAG1pZjFoZWljbWlhZgAAAa1tZXRhAAAAAAAAACFoZGxyAAAAAAAAAABwaWN0AAAAAAAAAAAAAAAAAAAA"
      + "AA5waXRtAAAAAAACAAAAEGlkYXQAAAAAAEAAMAAAADhpbG9jAQAAAERAAAIAAQAAAAAAAAHRAAEAAAAAAAAAUAACAAEAAAAAAAAA"
      + "AQAAAAAAAAAIAAAAOGlpbmYAAAAAAAIAAAAVaW5mZQIAAAEAAQAAaHZjMQAAAAAVaW5mZQIAAAAAAgAAZ3JpZAAAAADYaXBycAAA"
      + "ALZpcGNvAAAAdmh2Y0MBA3AAAAAAAAAAAAAe8AD8/fj4AAAPAyAAAQAYQAEMAf//A3AAAAMAkAAAAwAAAwAeugJAIQABACpCAQED"
      + "cAAAAwCQAAADAAADAB6gIIEFlurkprm4EBAwIAAAAwAgAAADACEiAAEABkQBwXPAiQAAABRpc3BlAAAAAAAAAEAAAABAAAAAFGlz"
      + "cGUAAAAAAAAAQAAAADAAAAAQcGl4aQAAAAADCAgIAAAAGmlwbWEAAAAAAAAAAgABAoECAAICA4QAAAAaaXJlZgAAAAAAAAAOZGlt"
      + "ZwACAAEAAQAAAFhtZGF0AAAATCgBr1jm//RPASrA3SiNaVW6M0Cdce3+LCmo3UI2exB99geLDRVAf0kMAutz9+JSpO5VzRXL1n29"
      + "+dw5eS/ksyrzA5XulxsTqc3HyS8=", Base64.DEFAULT);

  /**
   * Builds a one-part multipart body with the boundary photo. field sets the form field name, so a
   * wrong field can be sent with a valid image.
   */
  static byte[] upload(String field, byte[] image) throws Exception {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(("--photo\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"IMG_0001.HEIC\"\r\n"
        + "Content-Type: image/heic\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    body.write(image);
    body.write("\r\n--photo--\r\n".getBytes(StandardCharsets.US_ASCII));
    return body.toByteArray();
  }

  @Test public void heifPhotoComesBackAsJpegAndOtherUploadsAreRefused() throws Exception {
    Map<String, String> multipart = Map.of("Content-Type", "multipart/form-data; boundary=photo");
    // The from query is accepted alongside the upload, and the reply must be a JPEG.
    Phone.Reply heif = phone.fetch("POST", "/api/capture/normalize-heif?from=camera", multipart, upload("image", HEIF));
    assertEquals(200, heif.status);
    assertEquals("image/jpeg", heif.headers.get("content-type"));
    BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(heif.body));
    assertEquals(64, jpeg.getWidth());
    assertEquals(48, jpeg.getHeight());
    // Its pixels are the photo's as libheif decodes it, less the JPEG's loss.
    File folder = Files.createTempDirectory("heif").toFile();
    Files.write(new File(folder, "photo.heic").toPath(), HEIF);
    assertEquals(0, new ProcessBuilder("heif-convert", "--quiet", "photo.heic", "photo.png").directory(folder)
        .inheritIO().start().waitFor());
    BufferedImage photo = ImageIO.read(new File(folder, "photo.png"));
    // Compares the low three bytes of each RGB value at five points, including three corners. Each
    // channel must be within 24 to allow for JPEG loss.
    for (int[] at : new int[][] {{0, 0}, {63, 0}, {20, 30}, {40, 12}, {63, 47}})
      for (int shift = 0; shift <= 16; shift += 8)
        assertEquals(photo.getRGB(at[0], at[1]) >> shift & 255, jpeg.getRGB(at[0], at[1]) >> shift & 255, 24);
    // A photo that libheif cannot decode, its image data cut short, fails at the decoder.
    Phone.Reply broken = phone.fetch("POST", "/api/capture/normalize-heif", multipart,
        upload("image", Arrays.copyOf(HEIF, HEIF.length - 40)));
    assertEquals(422, broken.status);
    assertEquals("This phone could not prepare the HEIF photo. Choose a JPEG version or use the app camera.", broken.json().getString("error"));

    // GET is not allowed. A declared length of 30512001 is refused with 413 from the header alone,
    // with no body sent.
    assertEquals(405, phone.fetch("GET", "/api/capture/normalize-heif", Map.of(), null).status);
    assertEquals(413, phone.fetch("POST", "/api/capture/normalize-heif",
        Map.of("Content-Type", "multipart/form-data; boundary=photo", "Content-Length", "30512001"), null).status);
    // A PNG, which the phone could decode, is not what this route prepares.
    byte[] png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNgAAAAAgABSK+kcQAAAABJRU5ErkJggg==", Base64.DEFAULT);
    // A valid image of another type is refused with 415 and its own message.
    Phone.Reply notHeif = phone.fetch("POST", "/api/capture/normalize-heif", multipart, upload("image", png));
    assertEquals(415, notHeif.status);
    assertEquals("The selected file is not a genuine HEIF photo. Choose its original image or use the camera.", notHeif.json().getString("error"));
    // A wrong field name, or a Content-Type naming another boundary than the body uses, each gives
    // 422.
    assertEquals(422, phone.fetch("POST", "/api/capture/normalize-heif", multipart, upload("photo", HEIF)).status);
    assertEquals(422, phone.fetch("POST", "/api/capture/normalize-heif",
        Map.of("Content-Type", "multipart/form-data; boundary=other"), upload("image", HEIF)).status);
  }

  @Test public void publicMetadataIsRelayedAndBadLookupsStayOnThePhone() throws Exception {
    // These replies echo the cleaned request. The code and compare flag come back, a short video
    // link loses its fragment, and a recipe address is trimmed and loses its fragment, with its
    // host returned as site.
    JSONObject product = phone.fetch("GET", "/api/product-lookup?gtin=4006381333931&compare=0", Map.of(), null).json();
    assertEquals("4006381333931", product.getString("gtin"));
    assertFalse(product.getBoolean("compare"));
    JSONObject video = phone.fetch("GET", "/api/youtube-metadata?url=" + Uri.encode("https://youtu.be/dQw4w9WgXcQ#t=30"), Map.of(), null).json();
    assertEquals("dQw4w9WgXcQ", video.getString("videoId"));
    assertEquals("https://youtu.be/dQw4w9WgXcQ", video.getString("url"));
    Phone.Reply page = phone.fetch("POST", "/api/import/recipe-page", Map.of("Content-Type", "application/json"),
        "{\"sourceUrl\":\" https://www.example.org/soup#method \"}".getBytes(StandardCharsets.UTF_8));
    assertEquals(200, page.status);
    assertEquals("https://www.example.org/soup", page.json().getString("sourceUrl"));
    assertEquals("www.example.org", page.json().getString("site"));
    // The service's own refusal comes back with its status.
    assertEquals(404, phone.fetch("GET", "/api/product-lookup?gtin=4006381333932", Map.of(), null).status);

    // Each bad query is answered 400 by the phone with the same error opening. The cases are a
    // code too short, a compare of 2, an unknown size parameter, a video on another host, and a
    // link carrying user info.
    for (String bad : new String[] {"/api/product-lookup?gtin=4006381333", "/api/product-lookup?gtin=4006381333931&compare=2",
        "/api/product-lookup?gtin=4006381333931&size=1", "/api/youtube-metadata?url=" + Uri.encode("https://vimeo.com/76979871"),
        "/api/youtube-metadata?url=" + Uri.encode("https://user@youtube.com/watch?v=dQw4w9WgXcQ")}) {
      Phone.Reply reply = phone.fetch("GET", bad, Map.of(), null);
      assertEquals(bad, 400, reply.status);
      assertTrue(reply.json().getString("error").startsWith("Use a valid public barcode"));
    }
    // Recipe imports are refused for a private IP address, a .local host, an extra cookie field
    // and an FTP scheme.
    for (String bad : new String[] {"{\"sourceUrl\":\"http://192.168.1.20/recipe\"}", "{\"sourceUrl\":\"https://kitchen.local/r\"}",
        "{\"sourceUrl\":\"https://example.org/r\",\"cookie\":\"x\"}", "{\"sourceUrl\":\"ftp://example.org/r\"}"}) {
      assertEquals(bad, 400, phone.fetch("POST", "/api/import/recipe-page", Map.of("Content-Type", "application/json"),
          bad.getBytes(StandardCharsets.UTF_8)).status);
    }
  }

  @Test public void openRouterSignInWindowReturnsToTheKitchenOrIsCancelled() throws Exception {
    // The exact sign-in URL, tapped, loads in place and shows the banner naming the provider's
    // origin.
    assertFalse(navigate(SIGN_IN, true));
    assertEquals(View.VISIBLE, banner().getVisibility());
    assertEquals("Connect your AI account: https://openrouter.ai", ((TextView) ((ViewGroup) banner()).getChildAt(0)).getText().toString());
    assertEquals(SIGN_IN, phone.browser.getUrl());
    // The provider's pages, and windows it opens, load in place; a callback for another sign-in is blocked.
    assertFalse(navigate("https://openrouter.ai/auth/consent", false));
    popup("https://openrouter.ai/auth/account", false);
    assertEquals("https://openrouter.ai/auth/account", phone.browser.getUrl());
    // A callback whose state differs in one letter is blocked, and the banner stays.
    assertTrue(navigate(Phone.ORIGIN + "/openrouter/callback?state=" + STATE.replace('Z', 'Y') + "&code=1", false));
    assertEquals(View.VISIBLE, banner().getVisibility());
    // The matching callback loads, which ends the sign-in and hides the banner.
    assertFalse(navigate(CALLBACK + "&code=4c2e9a", false));
    assertEquals(View.GONE, banner().getVisibility());
    assertEquals(CALLBACK + "&code=4c2e9a", phone.browser.getUrl());
    // The callback is spent: the same address again is a stray callback.
    assertTrue(navigate(CALLBACK + "&code=4c2e9a", false));
    // Back from the next page skips the callback and the provider's pages.
    assertFalse(navigate(Phone.ORIGIN + "/privacy", true));
    // Back from /privacy lands on the kitchen, skipping the callback and the provider's pages in
    // history.
    phone.activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(KITCHEN, phone.browser.getUrl());

    // "Cancel sign-in" and back both end it and return to the kitchen, where the page's verifier is removed.
    for (Runnable cancel : new Runnable[] {
        () -> find(phone.activity.getWindow().getDecorView(), "Cancel sign-in").performClick(),
        () -> phone.activity.getOnBackPressedDispatcher().onBackPressed()}) {
      assertFalse(navigate(SIGN_IN, true));
      cancel.run();
      phone.pump(200);
      assertEquals(View.GONE, banner().getVisibility());
      assertEquals(KITCHEN, phone.browser.getUrl());
      assertEquals("sessionStorage.removeItem('altavan-ai.openrouter.pkce.v1');", shadowOf(phone.browser).getLastEvaluatedJavascript());
      assertTrue(navigate(CALLBACK + "&code=1", false));
    }
    // Only the exact sign-in shape opens the window; a plain challenge is an external link.
    assertTrue(navigate(SIGN_IN.replace("S256", "plain"), true));
    assertEquals(View.GONE, banner().getVisibility());
    assertEquals(Intent.ACTION_VIEW, system.getNextStartedActivity().getAction());
  }

  /**
   * Records each grant or deny in answer, joined by commas, so a test would see it if the app
   * answered twice.
   */
  static final class CameraRequest extends PermissionRequest {
    final String origin;
    final String[] resources;
    String answer;

    CameraRequest(String origin, String... resources) { this.origin = origin; this.resources = resources; }
    @Override public Uri getOrigin() { return Uri.parse(origin); }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] granted) { answered("granted " + String.join(",", granted)); }
    @Override public void deny() { answered("denied"); }
    void answered(String value) { answer = answer == null ? value : answer + ", " + value; }
  }

  @Test public void pageCameraAsksForCameraThenGrantsOrDenies() throws Exception {
    CameraRequest refused = new CameraRequest(Phone.ORIGIN + "/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    // A video request from the app's origin starts the CAMERA prompt with code 104. The request
    // stays unanswered until that result comes.
    chrome().onPermissionRequest(refused);
    assertEquals(104, system.getLastRequestedPermission().requestCode);
    assertNull(refused.answer);
    permissionResult(false);
    assertEquals("denied", refused.answer);

    CameraRequest granted = new CameraRequest(Phone.ORIGIN + "/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    chrome().onPermissionRequest(granted);
    permissionResult(true);
    assertEquals("granted " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted.answer);
  }

  @Test public void cameraAndChooserRefusals() throws Exception {
    // Not video, or another origin's frame: denied without a dialog.
    CameraRequest audio = new CameraRequest(Phone.ORIGIN + "/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    CameraRequest framed = new CameraRequest("https://example.org/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    chrome().onPermissionRequest(audio);
    chrome().onPermissionRequest(framed);
    assertEquals("denied", audio.answer);
    assertEquals("denied", framed.answer);
    // Neither refusal starts a permission prompt.
    assertNull(system.getLastRequestedPermission());
    // A request the page withdraws is not answered; one parked behind the dialog ends with the page.
    CameraRequest withdrawn = new CameraRequest(Phone.ORIGIN + "/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    CameraRequest parked = new CameraRequest(Phone.ORIGIN + "/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    chrome().onPermissionRequest(withdrawn);
    // The page withdraws the request before the result, so the later grant answers nothing.
    chrome().onPermissionRequestCanceled(withdrawn);
    permissionResult(true);
    assertNull(withdrawn.answer);
    // CAMERA is revoked, so the next request waits on the prompt again. Navigating away denies the
    // waiting request, and the grant that follows leaves that denial alone.
    system.denyPermissions(Manifest.permission.CAMERA);
    chrome().onPermissionRequest(parked);
    assertFalse(navigate(Phone.ORIGIN + "/privacy", true));
    assertEquals("denied", parked.answer);
    permissionResult(true);
    assertEquals("denied", parked.answer);
    // Granted CAMERA: a later request is granted at once.
    CameraRequest again = new CameraRequest(Phone.ORIGIN + "/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    // The grant just above left CAMERA held, so this request is granted with no prompt.
    chrome().onPermissionRequest(again);
    assertEquals("granted " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, again.answer);

    // A chooser open when the page changes is answered null; on a page that is not trusted none opens.
    ImageChooserTest.Answers left = new ImageChooserTest.Answers(), untrusted = new ImageChooserTest.Answers();
    chrome().onShowFileChooser(phone.browser, left, ImageChooserTest.params(false, false));
    Intent pick = system.getNextStartedActivity();
    // Loading the kitchen again counts as a page change, so the picker's later result is dropped
    // and the page gets null.
    assertFalse(navigate(KITCHEN, true));
    system.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/3")));
    assertEquals(NULL_ONCE, left.values);
    // While the sign-in page is shown, the chooser is answered null at once with no picker, and a
    // camera request is denied.
    assertFalse(navigate(SIGN_IN, true));
    assertTrue(chrome().onShowFileChooser(phone.browser, untrusted, ImageChooserTest.params(false, false)));
    assertEquals(NULL_ONCE, untrusted.values);
    assertNull(system.getNextStartedActivity());
    CameraRequest signingIn = new CameraRequest(Phone.ORIGIN + "/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    chrome().onPermissionRequest(signingIn);
    assertEquals("denied", signingIn.answer);
  }

  @Test public void linksOpenOutsideWindowsFollowTheirRulesAndBackWalksOwnPages() throws Exception {
    // A tapped HTTPS link to another site is kept out of the WebView and opened as a view intent.
    assertTrue(navigate("https://www.example.org/recipe", true));
    Intent browser = system.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://www.example.org/recipe", browser.getDataString());
    // Untapped, or not HTTPS: blocked, and nothing opens.
    assertTrue(navigate("https://www.example.org/redirected", false));
    assertTrue(navigate("http://www.example.org/recipe", true));
    // An intent-scheme link is blocked even when tapped.
    assertTrue(navigate("intent://scan#Intent;scheme=zxing;end", true));
    assertNull(system.getNextStartedActivity());
    assertEquals(KITCHEN, phone.browser.getUrl());

    // Windows: a tapped HTTPS one opens outside; an untapped one is dropped; the popup never stays.
    assertTrue(shadowOf(popup("https://www.example.org/window", true)).wasDestroyCalled());
    assertEquals("https://www.example.org/window", system.getNextStartedActivity().getDataString());
    assertTrue(shadowOf(popup("https://www.example.org/ad", false)).wasDestroyCalled());
    assertNull(system.getNextStartedActivity());
    assertTrue(shadowOf(popup("http://127.0.0.1:3093/privacy", true)).wasDestroyCalled());
    assertEquals(KITCHEN, phone.browser.getUrl());

    // Back walks to the previous own page: /privacy, then a photo the kitchen opened in a window.
    assertFalse(navigate(Phone.ORIGIN + "/privacy", true));
    String image = "data:image/png;base64,iVBORw0KGgo=";
    // A data image opened as a window loads in the main view, so it becomes a step that back
    // returns from.
    popup(image, false);
    assertEquals(image, phone.browser.getUrl());
    phone.activity.getOnBackPressedDispatcher().onBackPressed();
    phone.pump(100);
    assertEquals(Phone.ORIGIN + "/privacy", phone.browser.getUrl());
    phone.activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(KITCHEN, phone.browser.getUrl());
    // The start's reset page is the first own entry; with none before it, back finishes.
    phone.activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(Phone.ORIGIN + "/__native-content-reset", phone.browser.getUrl());
    assertFalse(phone.activity.isFinishing());
    phone.activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(phone.activity.isFinishing());
  }
}
