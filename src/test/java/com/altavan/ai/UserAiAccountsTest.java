package com.altavan.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;

/** The AI accounts endpoint with UserAiProtocol and UserAiJson, against a scripted provider. */
public class UserAiAccountsTest {
  static final String PNG = "data:image/png;base64," + UserAiData.b64(
      new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R'}, false);
  static final String JPEG = "data:image/jpeg;base64," + UserAiData.b64(
      new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1}, false);

  /** Answers each request with the next scripted reply and keeps what was sent. */
  static final class Provider extends UserAiTransport {
    final Deque<Reply> replies = new ArrayDeque<>();
    String address; String sent; int calls;

    void reply(int status, String body, String... headers) {
      Map<String, String> kept = new HashMap<>();
      for (int i = 0; i < headers.length; i += 2) kept.put(headers[i], headers[i + 1]);
      replies.add(new Reply(status, body.getBytes(StandardCharsets.UTF_8), kept));
    }

    @Override Reply request(String method, String address, Map<String, String> headers, byte[] body,
        int maximum, Cancellation operation) {
      this.address = address; calls++;
      sent = body == null ? null : new String(body, StandardCharsets.UTF_8);
      return replies.remove();
    }
  }

  final Provider provider = new Provider();
  Map<String, Object> stored;
  final UserAiAccounts accounts = new UserAiAccounts(new UserAiAccounts.Repository() {
    @Override public Map<String, Object> load() { return stored; }
    @Override public void save(Map<String, Object> value) { stored = value; }
    @Override public void erase() { stored = null; }
  }, provider, url -> { });

  @After public void close() { accounts.close(); }

  Map<String, Object> call(String method, String json) throws Exception {
    return call(method, json.getBytes(StandardCharsets.UTF_8));
  }

  Map<String, Object> call(String method, byte[] body) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    accounts.serve(page(method, "/api/user-ai", body.length), new ByteArrayInputStream(body), out);
    String reply = out.toString("UTF-8");
    assertTrue(reply, reply.startsWith("HTTP/1.1 200"));
    return parsed(reply);
  }

  /** The kitchen page's request for this path, with a JSON body of this length, as the proxy read it. */
  static LanHttpFraming.Request page(String method, String path, int length) {
    Map<String, String> headers = new HashMap<>();
    headers.put("host", "127.0.0.1:3093"); headers.put("x-altavan-user-ai", "1");
    headers.put("origin", "http://127.0.0.1:3093"); headers.put("content-type", "application/json");
    return new LanHttpFraming.Request(method, path, headers, length, false);
  }

  /** The JSON body of a reply the endpoint wrote. */
  static Map<String, Object> parsed(String reply) throws Exception {
    return UserAiData.parse(reply.substring(reply.indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.UTF_8), 1 << 20);
  }

  static Map<String, Object> error(Map<String, Object> reply) {
    assertEquals(false, reply.get("ok"));
    assertEquals(1L, reply.get("protocolVersion"));
    return UserAiData.object(reply.get("error"));
  }

  Map<String, Object> account() throws Exception {
    return UserAiData.object(UserAiData.list(call("GET", "").get("accounts")).get(0));
  }

  String read(String request, String kind, String image) throws Exception {
    return "{\"action\":\"" + (kind == null ? "transcribe" : "transcribe-photo\",\"kind\":\"" + kind)
        + "\",\"accountId\":\"" + account().get("id") + "\",\"requestId\":\"" + request + "\",\"images\":[\"" + image + "\"]}";
  }

  void chatgptAccount() {
    stored = UserAiData.map("version", 1L, "hostId", "urn:uuid:0f8fad5b-d9cb-469f-a165-70867728950e",
        "accounts", new ArrayList<>(Collections.singletonList(UserAiData.map("id", "a1", "provider", "chatgpt",
            "mode", "plan", "connected", true, "canRead", true, "allowApiUsage", false,
            "scopes", "openid resource.invoke chatgpt.tokens.use.direct", "accessToken", "at", "refreshToken", "rt",
            "clientId", "client_123", "expiresAt", System.currentTimeMillis() + 3_600_000L,
            "models", Collections.singletonList(UserAiData.map("id", "gpt-4o"))))));
  }

  @Test public void geminiKeyListsImageModelsAndReadsARecipe() throws Exception {
    provider.reply(200, "{\"models\":[{\"name\":\"models/gemini-2.5-flash\",\"displayName\":\"Gemini 2.5 Flash\","
        + "\"supportedGenerationMethods\":[\"generateContent\",\"countTokens\"],\"topP\":0.95},"
        + "{\"name\":\"models/text-embedding-004\",\"supportedGenerationMethods\":[\"embedContent\"]},"
        + "{\"name\":\"models/gemini-2.5-flash-preview-tts\",\"supportedGenerationMethods\":[\"generateContent\"]}]}");
    Map<String, Object> connected = call("POST", "{\"action\":\"connect-api\",\"provider\":\"gemini\","
        + "\"key\":\"TESTKEY_0123456789\",\"allowApiUsage\":true}");
    assertEquals(true, connected.get("ok"));
    assertEquals(Collections.singletonList(UserAiData.map("id", "gemini-2.5-flash", "label", "Gemini 2.5 Flash")),
        account().get("models"));

    provider.reply(200, "{\"candidates\":[{\"content\":{\"parts\":[{\"text\":\"plan\",\"thought\":true},"
        + "{\"text\":\" Pancakes\\n2 eggs \"}]},\"finishReason\":\"STOP\"}],\"modelVersion\":\"gemini-2.5-flash-001\"}");
    Map<String, Object> reading = call("POST", read("r1", null, PNG));
    assertEquals("Pancakes\n2 eggs", reading.get("text"));
    assertEquals("gemini-2.5-flash-001", reading.get("modelId"));
    assertEquals("https://generativelanguage.googleapis.com/v1beta/models/gemini-2.5-flash:generateContent", provider.address);
    Map<String, Object> part = UserAiData.object(UserAiData.list(UserAiData.object(UserAiData.list(
        UserAiData.parse(provider.sent.getBytes(StandardCharsets.UTF_8), 1 << 20).get("contents")).get(0)).get("parts")).get(0));
    assertEquals(UserAiData.map("mime_type", "image/png", "data", PNG.substring(22)), part.get("inline_data"));
    assertTrue(provider.sent.contains("recipe"));
  }

  @Test public void claudeFailuresBecomeFaultsThatKeepNoProviderText() throws Exception {
    provider.reply(200, "{\"data\":[{\"id\":\"claude-sonnet-4-5\",\"display_name\":\"Claude Sonnet 4.5\"},"
        + "{\"id\":\"claude-2.1\"}],\"has_more\":false}");
    call("POST", "{\"action\":\"connect-api\",\"provider\":\"claude\",\"key\":\"sk-ant-0123456789abcdef\",\"allowApiUsage\":true}");
    assertEquals(1, UserAiData.list(account().get("models")).size());

    long before = System.currentTimeMillis();
    provider.reply(429, "{}", "retry-after", "30", "anthropic-ratelimit-requests-reset", "2029-01-01T00:00:00Z",
        "anthropic-ratelimit-tokens-reset", "2030-01-01T00:00:00Z");
    Map<String, Object> limit = error(call("POST", read("r1", null, JPEG)));
    assertEquals("limit", limit.get("kind"));
    assertEquals("claude", limit.get("provider"));
    assertEquals(1893456000000L, limit.get("resetAt"));
    assertEquals("tokens", limit.get("resetKind"));
    assertTrue((Long) limit.get("retryAt") >= before + 30_000);
    assertEquals(1893456000000L, account().get("resetAt"));

    provider.reply(200, "{\"model\":\"claude-sonnet-4-5\",\"stop_reason\":\"max_tokens\",\"content\":[{\"type\":\"text\",\"text\":\"Half\"}]}");
    assertEquals("response-limit", error(call("POST", read("r2", null, JPEG))).get("code"));

    provider.reply(401, "{\"error\":{\"type\":\"authentication_error\",\"message\":\"invalid x-api-key SECRET\"}}");
    Map<String, Object> refused = error(call("POST", read("r3", null, JPEG)));
    assertEquals("authentication", refused.get("kind"));
    assertFalse(refused.get("message").toString().contains("SECRET"));
    assertEquals(false, account().get("connected"));
  }

  @Test public void chatgptReadsTheEventStream() throws Exception {
    chatgptAccount();
    provider.reply(200, "event: response.created\ndata: {\"type\":\"response.created\",\"response\":{\"model\":\"gpt-4o\"}}\n\n"
        + "data: {\"type\":\"response.output_text.delta\",\"delta\":\"Milk\"}\r\n\r\n"
        + "data: {\"type\":\"response.completed\",\"response\":{\"model\":\"gpt-4o-2024-08-06\",\"status\":\"completed\","
        + "\"output\":[{\"type\":\"reasoning\"},{\"type\":\"message\",\"content\":[{\"type\":\"output_text\",\"text\":\"Milk 1.20\\nTotal 1.20\"}]}]}}\n\n");
    Map<String, Object> reading = call("POST", read("r1", "receipt", JPEG));
    assertEquals("Milk 1.20\nTotal 1.20", reading.get("text"));
    assertEquals("gpt-4o-2024-08-06", reading.get("modelId"));
    Map<String, Object> sent = UserAiData.parse(provider.sent.getBytes(StandardCharsets.UTF_8), 1 << 20);
    assertEquals(true, sent.get("stream"));
    List<Object> content = UserAiData.list(UserAiData.object(UserAiData.list(sent.get("input")).get(0)).get("content"));
    assertEquals(UserAiData.map("type", "input_image", "image_url", JPEG), content.get(0));
    assertTrue(UserAiData.str(UserAiData.object(content.get(1)), "text").contains("receipt"));

    // A stream cut off before response.completed, a response stopped by its token budget, and a
    // quota refusal.
    provider.reply(200, "data: {\"type\":\"response.output_text.delta\",\"delta\":\"Milk\"}\n\n");
    assertEquals("empty-response", error(call("POST", read("r2", "product", JPEG))).get("code"));
    provider.reply(200, "data: {\"type\":\"response.incomplete\",\"response\":{\"incomplete_details\":{\"reason\":\"max_output_tokens\"}}}\n\n");
    assertEquals("limit", error(call("POST", read("r3", null, JPEG))).get("kind"));
    provider.reply(429, "{\"error\":{\"code\":\"insufficient_quota\",\"message\":\"quota\"}}");
    assertEquals("billing", error(call("POST", read("r4", null, JPEG))).get("kind"));
    assertEquals("invalid-input", error(call("POST", read("r5", "menu", JPEG))).get("kind"));
    assertEquals(4, provider.calls);
  }

  @Test public void badPhotosAndBodiesAreInvalidInput() throws Exception {
    chatgptAccount();
    String gif = "data:image/gif;base64,R0lGODlhAQABAAAAACw=";
    String declaredJpeg = "data:image/jpeg;base64," + PNG.substring(22);
    String loose = JPEG.replace("AQ==", "AR==");
    StringBuilder nine = new StringBuilder(JPEG);
    for (int i = 0; i < 8; i++) nine.append("\",\"").append(JPEG);
    int request = 0;
    for (String images : new String[] {gif, declaredJpeg, loose, nine.toString()}) {
      Map<String, Object> fault = error(call("POST", read("bad" + request++, null, images)));
      assertEquals("invalid-input", fault.get("kind"));
    }
    assertEquals("invalid-input", error(call("POST", read("none", null, JPEG).replace("[\"" + JPEG + "\"]", "[]"))).get("kind"));
    // The body parser refuses a duplicate key and bytes that are not UTF-8.
    assertEquals("invalid-input", error(call("POST", "{\"action\":\"erase-accounts\",\"action\":\"x\"}")).get("kind"));
    assertEquals("invalid-input", error(call("POST", new byte[] {'{', '"', 'a', '"', ':', '"', (byte) 0xc3, '"', '}'})).get("kind"));
    assertEquals(0, provider.calls);
  }
}
