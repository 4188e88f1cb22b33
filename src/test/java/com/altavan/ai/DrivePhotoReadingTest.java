/*
 * These tests read photo text through Google Drive from the app's start, playing the page through
 * the loopback API at PATH. Requests are posted with the page's headers. The state is then polled
 * with until() until a predicate holds, so operation stages, results and connection changes are
 * all observed as the page would see them. The jpeg, png and chunk helpers build minimal images
 * whose embedded text the reading is expected to return. Several tests restart the process to
 * check what survives: a connection is restored, while an erased store leaves nothing behind.
 */
package com.altavan.ai;

import static com.altavan.ai.KitchenStartTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.AndroidKeyStoreStandIn;
import standin.Phone;
import standin.PlayServicesStandIn;

/** Reading photo text through Google Drive from the app's start, played by the page through the loopback proxy. */
@RunWith(RobolectricTestRunner.class)
public class DrivePhotoReadingTest {
  static final String PATH = "/api/user-ai/drive-reader";
  /**
   * The headers the page sends; the GET polls in until() send the same ones without Content-Type.
   */
  static final Map<String, String> PAGE = Map.of("Origin", Phone.ORIGIN, "x-altavan-drive-reader", "1",
      "Content-Type", "application/json");

  @Before public void freshInstall() throws Exception {
    AndroidKeyStoreStandIn.install();
    Phone.newProcess();
  }

  static JSONObject post(Phone phone, Map<String, String> headers, String body) throws Exception {
    return phone.fetch("POST", PATH, headers, body.getBytes(StandardCharsets.UTF_8)).json();
  }

  static JSONObject post(Phone phone, String body) throws Exception { return post(phone, PAGE, body); }

  /** Reads the state as the page polls it until it satisfies done. */
  static JSONObject until(Phone phone, String query, Predicate<JSONObject> done) throws Exception {
    // A 60-second deadline for every poll loop.
    long end = System.currentTimeMillis() + 60_000;
    while (true) {
      JSONObject state = phone.fetch("GET", PATH + query, Map.of("Origin", Phone.ORIGIN, "x-altavan-drive-reader", "1"), null).json();
      // The predicate is tested before the deadline, so a state that matches late still passes.
      if (done.test(state)) return state;
      assertTrue(state.toString(), System.currentTimeMillis() < end);
      // Each 50 ms pump lets the app make progress between polls.
      phone.pump(50);
    }
  }

  static void connect(Phone phone) throws Exception {
    post(phone, "{\"action\":\"start-google\"}");
    // Starting Google is asynchronous; the connection is ready only once the state says so.
    until(phone, "", state -> state.optString("connection").equals("ready"));
  }

  static String transcribe(String id, String... images) throws Exception {
    JSONObject body = new JSONObject(Map.of("action", "transcribe", "images", new JSONArray(List.of(images))));
    // The requestId is added only when an id is given, so transcribe(null, …) posts a request
    // without one.
    return (id == null ? body : body.put("requestId", id)).toString();
  }

  static JSONObject operation(JSONObject state) {
    // A missing operation reads as an empty object, so optString in the predicates returns ""
    // instead of failing.
    return state.has("operation") ? state.optJSONObject("operation") : new JSONObject();
  }

  static Predicate<JSONObject> finished(String id) {
    return state -> operation(state).optString("id").equals(id) && operation(state).optString("status").equals("finished");
  }

  /** A JPEG whose comment segment carries the text written on the photo; null for a photo without writing. */
  static String jpeg(String writing) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0});
    if (writing != null) {
      byte[] text = writing.getBytes(StandardCharsets.UTF_8);
      // The segment length counts its own two bytes: "Pancakes\n2 cups flour" is 21 UTF-8 bytes,
      // so the length is 23, written as high byte 0 and low byte 23.
      out.writeBytes(new byte[] {(byte) 0xff, (byte) 0xfe, (byte) ((text.length + 2) >> 8), (byte) (text.length + 2)});
      out.writeBytes(text);
    }
    out.writeBytes(new byte[] {(byte) 0xff, (byte) 0xd9});
    // Returned as a base64 data URL, the form the transcribe request carries.
    return "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
  }

  /** A PNG whose tEXt chunk carries the text written on the photo. */
  static String png(String writing) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
    chunk(out, "IHDR", new byte[] {0, 0, 0, 1, 0, 0, 0, 1, 8, 0, 0, 0, 0});
    // A tEXt chunk holds a keyword, a NUL separator and then Latin-1 text, hence ISO_8859_1.
    chunk(out, "tEXt", ("Comment\0" + writing).getBytes(StandardCharsets.ISO_8859_1));
    chunk(out, "IEND", new byte[0]);
    return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
  }

  /**
   * Writes the 4-byte big-endian data length, the type, the data, and a CRC-32 computed over type
   * and data only; for IEND the length is 0.
   */
  static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
    CRC32 crc = new CRC32();
    crc.update(type.getBytes(StandardCharsets.US_ASCII));
    crc.update(data);
    out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
    out.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
    out.writeBytes(data);
    out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
  }

  @Test public void readsTwoPhotosFromConnectToTheirTextsAndReconnectsAfterARestart() throws Exception {
    Phone phone = open();
    try {
      // A predicate that is always true returns the first state read, before any connection is
      // started.
      assertEquals("disconnected", until(phone, "", state -> true).getString("connection"));
      connect(phone);
      String id = UUID.randomUUID().toString();
      // Two photos of different formats go in one request and come back in the same order.
      JSONObject started = post(phone, transcribe(id, jpeg("Pancakes\n2 cups flour"), png("Bake 20 minutes")));
      assertEquals(id, started.getJSONObject("operation").getString("id"));
      JSONObject operation = until(phone, "?operationId=" + id, finished(id)).getJSONObject("operation");
      assertEquals("COMPLETE", operation.getString("stage"));
      JSONArray results = operation.getJSONArray("results");
      assertEquals(2, results.length());
      for (int i = 0; i < 2; i++) {
        assertEquals("COMPLETE", results.getJSONObject(i).getString("status"));
        assertEquals("DELETED_AND_404_CONFIRMED", results.getJSONObject(i).getString("cleanup"));
      }
      // Each read text ends with a newline.
      assertEquals("Pancakes\n2 cups flour\n", results.getJSONObject(0).getString("text"));
      assertEquals("Bake 20 minutes\n", results.getJSONObject(1).getString("text"));
      // Another operation's id shows none.
      assertFalse(until(phone, "?operationId=" + UUID.randomUUID(), state -> true).has("operation"));
    } finally {
      phone.close();
    }
    Phone.newProcess();
    phone = open();
    try {
      // restore() gets a token without asking, because Google was connected.
      until(phone, "", state -> state.optString("connection").equals("ready"));
    } finally {
      phone.close();
    }
  }

  @Test public void cancelStopsAReadingAndItsDocumentIsStillRemoved() throws Exception {
    Phone phone = open();
    try {
      connect(phone);
      String id = UUID.randomUUID().toString();
      // Drive gives a photo without writing an empty document, which the app asks for again
      // for about 7 seconds before giving up: the reading is cancelled meanwhile.
      post(phone, transcribe(id, jpeg(null)));
      // The cancel is sent only once the reading stage is reached, so it interrupts a reading in
      // progress.
      until(phone, "", state -> operation(state).optString("stage").equals("READING_PHOTO_TEXT"));
      post(phone, "{\"action\":\"cancel-request\",\"requestId\":\"" + id + "\"}");
      JSONObject operation = until(phone, "", finished(id)).getJSONObject("operation");
      // The cancelled reading still reports its document deleted and the 404 confirmed.
      assertEquals("STOPPED_REMOVAL_CONFIRMED", operation.getString("stage"));
      JSONObject result = operation.getJSONArray("results").getJSONObject(0);
      assertEquals("STOPPED", result.getString("status"));
      assertEquals("CANCELLED", result.getString("error"));
      assertEquals("DELETED_AND_404_CONFIRMED", result.getString("cleanup"));
    } finally {
      phone.close();
    }
  }

  @Test public void eraseLocalNeedsItsConfirmationAndClearsTheRecords() throws Exception {
    Phone phone = open();
    File store = new File(phone.activity.getNoBackupFilesDir(), "drive-reader-v1.enc");
    try {
      connect(phone);
      String id = UUID.randomUUID().toString();
      post(phone, transcribe(id, png("Salt")));
      until(phone, "", finished(id));
      assertTrue(store.exists());
      String erase = "{\"action\":\"erase-local\"}";
      // Without the confirmation header, erasure is refused with 403 and a specific error code.
      Phone.Reply refused = phone.fetch("POST", PATH, PAGE, erase.getBytes(StandardCharsets.UTF_8));
      assertEquals(403, refused.status);
      assertEquals("device-erasure-confirmation-required", refused.json().getJSONObject("error").getString("code"));
      // The headers are copied into a mutable map because Map.of returns an immutable one.
      Map<String, String> confirmed = new java.util.HashMap<>(PAGE);
      confirmed.put("x-altavan-confirm-device-erasure", "1");
      JSONObject erased = post(phone, confirmed, erase);
      assertEquals("disconnected", erased.getString("connection"));
      assertFalse(erased.has("operation"));
      assertFalse(store.exists());
    } finally {
      phone.close();
    }
    Phone.newProcess();
    phone = open();
    try {
      // Nothing is left to restore: the page finished loading without a new connection.
      assertEquals("disconnected", until(phone, "", state -> true).getString("connection"));
    } finally {
      phone.close();
    }
  }

  @Test public void refusesWrongPhotosASecondPostWhileOneIsReadAndReportsGoogleDeclining() throws Exception {
    Phone phone = open();
    try {
      // A GIF is refused, and so is a request with no images at all.
      String gif = "data:image/gif;base64," + Base64.getEncoder().encodeToString("GIF89a\1\0\1\0\0\0\0;xxxxxxx".getBytes(StandardCharsets.ISO_8859_1));
      for (String body : new String[] {transcribe(null, gif), transcribe(null)})
        assertEquals("invalid-input", post(phone, body).getJSONObject("error").getString("code"));

      // A POST whose body is still arriving holds the reader; another POST meanwhile is turned away.
      byte[] body = "{\"action\":\"cancel-request\"}".getBytes(StandardCharsets.UTF_8);
      // A raw socket to the loopback port, carrying the page's cookie, Origin and reader headers,
      // lets the test hold a request open halfway.
      try (Socket slow = new Socket(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 3093)) {
        OutputStream output = slow.getOutputStream();
        output.write(("POST " + PATH + " HTTP/1.1\r\nHost: 127.0.0.1:3093\r\nCookie: "
            + CookieManager.getInstance().getCookie(Phone.ORIGIN) + "\r\nOrigin: " + Phone.ORIGIN
            + "\r\nx-altavan-drive-reader: 1\r\nContent-Type: application/json\r\nContent-Length: " + body.length
            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        // Only 5 of the body's bytes are sent, although Content-Length promises all of them, so
        // the request stays incomplete.
        output.write(body, 0, 5);
        output.flush();
        // Meanwhile, an ordinary post must be turned away as reading-busy.
        assertTrue(phone.await(() -> {
          try { return post(phone, new String(body, StandardCharsets.UTF_8)).toString().contains("\"reading-busy\""); }
          catch (Exception e) { throw new RuntimeException(e); }
        }, 30_000));
        // Once the rest of the body arrives, the held request completes.
        output.write(body, 5, body.length - 5);
        output.flush();
        // readAllBytes blocks until the server closes the connection, as asked by "Connection:
        // close", so it runs on another thread while await pumps the app.
        CompletableFuture<String> reply = CompletableFuture.supplyAsync(() -> {
          try { return new String(slow.getInputStream().readAllBytes(), StandardCharsets.UTF_8); }
          catch (Exception e) { throw new RuntimeException(e); }
        });
        assertTrue(phone.await(reply::isDone, 30_000));
        assertTrue(reply.get(), reply.get().contains("\"ok\":true"));
      }

      // The decline flag is static and is reset in finally, so later tests see Google accept
      // again.
      PlayServicesStandIn.decline = true;
      post(phone, "{\"action\":\"start-google\"}");
      // Waits until the state leaves connecting; declining must end in disconnected, with
      // GOOGLE_DECLINED in the message.
      JSONObject state = until(phone, "", s -> !s.optString("connection").equals("connecting"));
      assertEquals("disconnected", state.getString("connection"));
      assertTrue(state.getString("message"), state.getString("message").contains("GOOGLE_DECLINED"));
    } finally {
      PlayServicesStandIn.decline = false;
      phone.close();
    }
  }
}
