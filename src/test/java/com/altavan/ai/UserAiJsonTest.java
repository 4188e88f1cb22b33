package com.altavan.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class UserAiJsonTest {
  static Map<String, Object> parse(String json) throws Exception {
    return UserAiJson.parse(json.getBytes(StandardCharsets.UTF_8), 1 << 23);
  }

  @Test public void readsProviderJsonIntoEditableOrderedValues() throws Exception {
    Map<String, Object> value = parse(" {\"b\":1,\"a\":[1.5,-2E3,0,true,\"x\\u00e9\\ud83d\\ude00\\n\"],\"n\":null,"
        + "\"big\":12345678901234567890} ");
    assertEquals(Arrays.asList("b", "a", "n", "big"), Arrays.asList(value.keySet().toArray()));
    assertEquals(1L, value.get("b"));
    assertEquals(Arrays.asList(1.5, -2000.0, 0L, true, "x\u00e9\ud83d\ude00\n"), value.get("a"));
    assertTrue(value.containsKey("n") && value.get("n") == null);
    assertEquals(1.2345678901234567e19, value.get("big"));
    // Clones of stored state are edited in place.
    value.put("c", 2L);
    ((List<Object>) value.get("a")).add(3L);
    // A document of several megabytes of photo text.
    char[] photo = new char[6_000_000];
    Arrays.fill(photo, 'A');
    assertEquals(6_000_000, UserAiData.str(parse("{\"p\":\"" + new String(photo) + "\"}"), "p").length());
  }

  @Test public void refusesEverythingElseAsIllegalArgument() throws Exception {
    // Arrays nested 64 deep inside the object pass; one more level fails.
    String nested = "{\"a\":" + "[".repeat(64) + "]".repeat(64) + "}", deep = nested.replace("[]", "[[]]");
    assertEquals(64, parse(nested).get("a").toString().length() / 2);
    for (String bad : new String[] {"[]", "{\"a\":1}x", "{\"a\":1,\"a\":2}", "{\"a\":01}", "{\"a\":1.}", "{\"a\":-}",
        "{\"a\":1e999}", "{\"a\":\"\\ud800\"}", "{\"a\":\"\\udc00\\ud800\"}", "{\"a\":\"\t\"}", "{\"a\":\"\\x\"}",
        "{\"a\":tru}", "{\"a\":[1,]}", "{\"a\" 1}", "{\"a\":\"open}", deep, ""}) {
      try { parse(bad); fail(bad); } catch (IllegalArgumentException expected) { }
    }
    for (byte[] bad : new byte[][] {{'{', '"', (byte) 0xc3, '"', ':', '1', '}'}, "{\"a\":1}".getBytes(StandardCharsets.UTF_8)}) {
      try { UserAiJson.parse(bad, 6); fail(); } catch (IllegalArgumentException expected) { }
    }
    assertEquals(1L, UserAiJson.parse("{\"a\":1}".getBytes(StandardCharsets.UTF_8), 7).get("a"));
  }

  @Test public void fieldsNeedTheExactKeySet() throws Exception {
    Map<String, Object> value = parse("{\"action\":\"x\",\"kind\":null}");
    UserAiJson.fields(value, "kind", "action");
    for (String[] names : new String[][] {{"action"}, {"action", "kind", "prompt"}}) {
      try { UserAiJson.fields(value, names); fail(); } catch (IllegalArgumentException expected) { }
    }
    assertNull(value.get("kind"));
  }
}
