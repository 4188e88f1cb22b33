package com.altavan.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;

/** Strict parsing of connection messages and the field checks every message reader rests on. */
public class ConnectJsonTest {
    private static void refused(String text) {
        assertThrows(text, Exception.class, () -> ConnectJson.parse(text));
    }

    private static void refused(byte[] bytes, int max) {
        assertThrows(Exception.class, () -> ConnectJson.parse(bytes, max));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test public void parsesObjectsListsIntegersAndEscapes() throws Exception {
        Map<String, Object> map = ConnectJson.parse(" \t\r\n{\"s\":\"a\\u00e9\\n\\\"\\/\\ud83d\\ude00\",\"n\":-9007199254740991,"
            + "\"b\":true,\"z\":null,\"a\":[0,{\"k\":false},[]],\"o\":{}}\r\n ");
        assertEquals(Arrays.asList("s", "n", "b", "z", "a", "o"), Arrays.asList(map.keySet().toArray()));
        assertEquals("a\u00e9\n\"/\ud83d\ude00", map.get("s"));
        assertEquals(-9_007_199_254_740_991L, map.get("n"));
        assertEquals(Boolean.TRUE, map.get("b"));
        assertNull(map.get("z"));
        List<?> list = (List<?>) map.get("a");
        assertEquals(0L, list.get(0));
        assertEquals(Collections.singletonMap("k", false), list.get(1));
        assertEquals(Collections.emptyMap(), map.get("o"));
        assertEquals(9_007_199_254_740_991L, ConnectJson.parse(bytes("{\"n\":9007199254740991}")).get("n"));
    }

    @Test public void refusesAnythingButOneStrictObject() {
        for (String text : new String[] {"", " ", "[]", "\"x\"", "1", "null", "{}x", "{} {}", "{", "{\"a\"}",
                "{\"a\":1,}", "{\"a\":1 \"b\":2}", "{\"a\" 1}", "{a:1}", "{'a':1}", "{\"a\":[1,]}",
                "{\"a\":[1 2]}", "{\"a\":truex}", "{\"a\":nul}", "{\"a\":True}", "{\"a\":\"\u0001\"}",
                "{\"a\":\"\\x\"}", "{\"a\":\"\\u12\"}", "{\"a\":\"\\u12g4\"}", "{\"a\":\"\\ud800\"}",
                "{\"a\":\"\\udc00x\"}", "{\"a\":\"abc}", "\f{}", "\u00a0{}", "{}\u000b",
                "{\"a\":1,\"a\":2}", "{\"a\":1,\"\\u0061\":2}"}) {
            refused(text);
        }
    }

    @Test public void acceptsOnlyPlainSafeIntegers() throws Exception {
        for (String number : new String[] {"01", "-01", "1.5", "1.", ".5", "1e5", "1E5", "-0", "+1", "-", "--1",
                "0x1", "9007199254740992", "-9007199254740992", "99999999999999999999", "NaN", "Infinity"}) {
            refused("{\"n\":" + number + "}");
        }
        assertEquals(0L, ConnectJson.parse("{\"n\":0}").get("n"));
    }

    @Test public void enforcesDepthNodeStringAndSizeLimits() throws Exception {
        ConnectJson.parse("{\"a\":".repeat(8) + "1" + "}".repeat(8));
        refused("{\"a\":".repeat(9) + "1" + "}".repeat(9));
        ConnectJson.parse("{\"a\":".repeat(8) + "[]" + "}".repeat(8));
        refused("{\"a\":".repeat(8) + "[[]]" + "}".repeat(8));
        // The object and the list count as two nodes, so 254 elements reach the 256 limit.
        ConnectJson.parse("{\"a\":[" + "0,".repeat(253) + "0]}");
        refused("{\"a\":[" + "0,".repeat(254) + "0]}");
        ConnectJson.parse("{\"a\":\"" + "x".repeat(4096) + "\"}");
        refused("{\"a\":\"" + "x".repeat(4097) + "\"}");
        ConnectJson.parse(bytes("{\"a\":\"" + "\\u0041".repeat(4096) + "\"}"), 32_768);
        refused(bytes("{\"a\":\"" + "\\u0041".repeat(4097) + "\"}"), 32_768);
        ConnectJson.parse("{}" + " ".repeat(16_382));
        refused("{}" + " ".repeat(16_383));
        // Nine characters, ten UTF-8 bytes: 16,384 characters are still refused as 16,385 bytes.
        ConnectJson.parse("{\"a\":\"\u00e9\"}" + " ".repeat(16_384 - 10));
        refused("{\"a\":\"\u00e9\"}" + " ".repeat(16_384 - 9));
        ConnectJson.parse(bytes("{}" + " ".repeat(16_382)));
        assertThrows(Exception.class, () -> ConnectJson.parse(bytes("{}" + " ".repeat(16_383))));
        ConnectJson.parse(bytes("{}" + " ".repeat(32_766)), 32_768);
        refused(bytes("{}"), 32_769);
        refused(bytes("{}   "), 4);
    }

    @Test public void refusesInvalidUtf8AndLoneSurrogates() {
        refused("{\"a\":\"\ud800\"}");
        for (byte[] bad : new byte[][] {
                {'{', '"', 'a', '"', ':', '"', (byte) 0xC3, '(', '"', '}'},
                {'{', '"', 'a', '"', ':', '"', (byte) 0xC0, (byte) 0xAF, '"', '}'},
                {'{', '"', 'a', '"', ':', '"', (byte) 0xED, (byte) 0xA0, (byte) 0x80, '"', '}'},
                {'{', '"', 'a', '"', ':', '"', (byte) 0xFF, '"', '}'},
                {'{', '"', 'a', '"', ':', '"', (byte) 0xE2, (byte) 0x82, '"', '}'}}) {
            refused(bad, 16_384);
        }
    }

    @Test public void fieldChecksAreExactAndTyped() throws Exception {
        Map<String, Object> map = ConnectJson.parse("{\"v\":2,\"type\":\"x\",\"z\":null}");
        ConnectJson.fields(map, "v", "type", "z");
        assertThrows(IllegalArgumentException.class, () -> ConnectJson.fields(map, "v", "type"));
        assertThrows(IllegalArgumentException.class, () -> ConnectJson.fields(map, "v", "type", "z", "w"));
        Set<String> required = new HashSet<>(Arrays.asList("v", "type"));
        ConnectJson.optionalFields(map, required, Collections.singleton("z"));
        ConnectJson.optionalFields(map, Collections.singleton("v"), new HashSet<>(Arrays.asList("type", "z", "w")));
        assertThrows(IllegalArgumentException.class, () -> ConnectJson.optionalFields(map, required, Set.of()));
        assertThrows(IllegalArgumentException.class,
            () -> ConnectJson.optionalFields(map, new HashSet<>(Arrays.asList("v", "w")), Set.of("type", "z")));
        assertEquals("x", ConnectJson.string(map, "type"));
        assertEquals(2L, ConnectJson.integer(map, "v"));
        for (String key : new String[] {"v", "z", "missing"}) {
            assertThrows(IllegalArgumentException.class, () -> ConnectJson.string(map, key));
        }
        for (String key : new String[] {"type", "z", "missing"}) {
            assertThrows(IllegalArgumentException.class, () -> ConnectJson.integer(map, key));
        }
    }
}
