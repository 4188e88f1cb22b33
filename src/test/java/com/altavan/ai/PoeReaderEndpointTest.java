package com.altavan.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;
import org.junit.Test;

/** The Poe reader endpoint with UserAiProtocol and UserAiJson, against a scripted Poe. */
public class PoeReaderEndpointTest {
  static final String CLIENT = "client_12345";
  static final String CATALOG = "{\"data\":[{\"id\":\"gemma-4-31b\",\"architecture\":{\"input_modalities\":[\"text\",\"image\"],"
      + "\"output_modalities\":[\"text\"]},\"supported_endpoints\":[\"/v1/chat/completions\"],\"pricing\":{\"prompt\":\"0\","
      + "\"completion\":\"0.0\",\"image\":null,\"request\":\"0.00\",\"input_cache_read\":null,\"input_cache_write\":null}}]}";

  final Deque<UserAiTransport.Reply> replies = new ArrayDeque<>();
  String sent;
  Map<String, Object> stored = UserAiData.map("key", "poe-key-0123456789abcdef",
      "expiresAt", System.currentTimeMillis() + 3_600_000L, "clientId", CLIENT);
  final PoeReaderEndpoint endpoint = new PoeReaderEndpoint(new PoeReader(new PoeReader.Repository() {
    @Override public Map<String, Object> load() { return stored; }
    @Override public void save(Map<String, Object> connection) { stored = connection; }
    @Override public void erase() { stored = null; }
  }, new UserAiTransport() {
    @Override Reply requestPoe(PoeEndpoint endpoint, String key, byte[] body, Cancellation operation) {
      if (body != null) sent = new String(body, StandardCharsets.UTF_8);
      return replies.remove();
    }
  }, url -> { }));

  void reply(int status, String body) {
    replies.add(new UserAiTransport.Reply(status, body.getBytes(StandardCharsets.UTF_8), Collections.emptyMap()));
  }

  /** Returns the status line's code and the parsed body under "status" and "body". */
  Map<String, Object> post(String json) throws Exception {
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    endpoint.serve(UserAiAccountsTest.page("POST", PoeReaderEndpoint.PATH, body.length), new ByteArrayInputStream(body),
        out, CLIENT);
    String reply = out.toString("UTF-8");
    return UserAiData.map("status", reply.substring(9, 12), "body", UserAiAccountsTest.parsed(reply));
  }

  static String read(String request, String extra) {
    return "{\"action\":\"read\",\"requestId\":\"" + request + "\",\"kind\":\"recipe\",\"prompt\":\"Transcribe\","
        + "\"imageDataUrls\":[\"" + UserAiAccountsTest.PNG + "\"]" + extra + "}";
  }

  static Map<String, Object> error(Map<String, Object> reply) {
    return UserAiData.object(UserAiData.object(reply.get("body")).get("error"));
  }

  @Test public void readsAPhotoAndReportsPoeStatuses() throws Exception {
    reply(200, CATALOG);
    reply(200, "{\"choices\":[{\"finish_reason\":\"stop\",\"message\":{\"content\":\" Soup \"}}]}");
    Map<String, Object> reading = post(read("r1", ""));
    assertEquals("200", reading.get("status"));
    assertEquals(UserAiData.map("ok", true, "protocolVersion", 1L, "text", "Soup"), reading.get("body"));
    assertTrue(sent.contains("{\"type\":\"image_url\",\"image_url\":{\"url\":\"" + UserAiAccountsTest.PNG + "\"}}"));

    // A fault built from an error map keeps its httpStatus, which becomes the reply status.
    reply(200, CATALOG);
    reply(402, "{}");
    Map<String, Object> billing = post(read("r2", ""));
    assertEquals("402", billing.get("status"));
    assertEquals(UserAiData.map("kind", "billing", "code", "poe-points-required",
        "message", "Poe could not run this reading without points.", "httpStatus", 402L), error(billing));
  }

  @Test public void fieldsOutsideAnActionsSetAreRefused() throws Exception {
    Map<String, Object> extraRead = post(read("r1", ",\"model\":\"other\""));
    assertEquals("400", extraRead.get("status"));
    assertEquals("poe-invalid-photo", error(extraRead).get("code"));
    assertEquals("poe-invalid-input", error(post("{\"action\":\"cancel\",\"clientId\":\"x\"}")).get("code"));
    assertEquals("poe-invalid-input", error(post("{\"action\":\"erase-local\",\"confirmedDeviceErasure\":true,\"all\":true}")).get("code"));
    assertEquals("200", post("{\"action\":\"erase-local\",\"confirmedDeviceErasure\":true}").get("status"));
    assertEquals(null, stored);
    assertTrue(replies.isEmpty() && sent == null);
  }
}
