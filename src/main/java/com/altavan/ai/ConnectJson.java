/*
 * Parses small connection messages as strict JSON with a hand-written recursive-descent reader.
 * Input is strictly decoded UTF-8, and the reader must consume all of it and produce an object.
 * Objects become insertion-ordered maps and arrays become lists. Only integer numbers are
 * accepted, as Long, alongside strings, booleans and null. The static helpers then check a parsed
 * map's exact key set and value types, throwing IllegalArgumentException on any mismatch. Each
 * parse uses a fresh instance, whose cursor and node count are its only state.
 */
package com.altavan.ai;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ConnectJson {
    /**
     * index is the read cursor into text; nodes counts every value read, containers included, with
     * a limit of 256.
     */
    private final String text; private int index; private int nodes;
    private ConnectJson(String text) { this.text = text; }
    static Map<String, Object> parse(String text) throws Exception {
        // Re-encoding strictly makes lone surrogates fail and applies the byte cap, so 16,384
        // characters that are not all ASCII still exceed 16,384 bytes.
        if (text == null || text.length() > 16_384) throw new IllegalArgumentException("Oversized connection message.");
        ByteBuffer encoded = StandardCharsets.UTF_8.newEncoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).encode(CharBuffer.wrap(text));
        byte[] bytes = new byte[encoded.remaining()];
        encoded.get(bytes);
        return parse(bytes);
    }
    static Map<String, Object> parse(byte[] bytes) throws Exception { return parse(bytes, 16_384); }
    static Map<String, Object> parse(byte[] bytes, int maxBytes) throws Exception {
        // A caller-supplied limit may not raise the cap above 32,768 bytes.
        if (maxBytes > 32_768 || bytes.length > maxBytes) throw new IllegalArgumentException("Oversized connection message.");
        String input = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        ConnectJson parser = new ConnectJson(input);
        // Trailing whitespace is allowed, but anything else after the top value is rejected, so
        // "{}x" fails, as does a top-level array.
        Object value = parser.read(0); parser.space();
        if (parser.index != input.length() || !(value instanceof Map)) throw new IllegalArgumentException("Invalid connection message.");
        @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) value;
        return map;
    }
    static void fields(Map<String, Object> map, String... names) {
        Set<String> required = new HashSet<>(Arrays.asList(names));
        // Requires exact key-set equality, so a missing key and an extra key both fail.
        if (!required.equals(map.keySet())) throw new IllegalArgumentException("Unexpected connection fields.");
    }
    static void optionalFields(Map<String, Object> map, Set<String> required,
                               Set<String> optional) {
        // Every required key must be present, and any key in neither set is rejected.
        if (!map.keySet().containsAll(required)) throw new IllegalArgumentException("Missing connection fields.");
        for (String key : map.keySet()) if (!required.contains(key) && !optional.contains(key))
            throw new IllegalArgumentException("Unexpected connection field.");
    }
    static String string(Map<String, Object> map, String key) {
        Object value = map.get(key); if (!(value instanceof String)) throw new IllegalArgumentException("Invalid connection field.");
        return (String) value;
    }
    static long integer(Map<String, Object> map, String key) {
        Object value = map.get(key); if (!(value instanceof Long)) throw new IllegalArgumentException("Invalid connection number.");
        return (Long) value;
    }
    /**
     * Only space, tab, CR and LF count as whitespace.
     */
    private void space() { while (index < text.length() && " \t\r\n".indexOf(text.charAt(index)) >= 0) index++; }
    private IllegalArgumentException fail() { return new IllegalArgumentException("Invalid connection JSON."); }
    private Object read(int depth) {
        // The top value is depth 0, so containers may nest down to depth 8.
        if (depth > 8 || ++nodes > 256) throw fail(); space();
        if (index >= text.length()) throw fail(); char value = text.charAt(index);
        if (value == '"') return quoted();
        if (value == '{') {
            index++; Map<String, Object> map = new LinkedHashMap<>(); space();
            if (take('}')) return map;
            do { space(); String key = quoted(); space();
                // A duplicate key rejects the message, and after each value either '}' or ',' must
                // follow.
                if (!take(':') || map.containsKey(key)) throw fail(); map.put(key, read(depth + 1)); space();
                if (take('}')) return map;
            } while (take(','));
            // Reached when the separator is missing, e.g. {"a":1 "b":2}.
            throw fail();
        }
        if (value == '[') {
            index++; List<Object> list = new ArrayList<>(); space(); if (take(']')) return list;
            // A trailing comma such as [1,] fails because read() then finds ']'.
            do { list.add(read(depth + 1)); space(); if (take(']')) return list; } while (take(','));
            throw fail();
        }
        // Literals are matched by prefix, so "truex" reads true and then fails at the next
        // separator or the end check.
        if (text.startsWith("true", index)) { index += 4; return Boolean.TRUE; }
        if (text.startsWith("false", index)) { index += 5; return Boolean.FALSE; }
        if (text.startsWith("null", index)) { index += 4; return null; }
        // Only an optional minus and then a single 0 or a digit run starting 1-9 are consumed;
        // "01" or "1.5" leaves characters behind that fail later.
        int start = index; if (value == '-') index++;
        if (index >= text.length()) throw fail();
        if (text.charAt(index) == '0') index++;
        else if (text.charAt(index) >= '1' && text.charAt(index) <= '9') {
            while (index < text.length() && text.charAt(index) >= '0' && text.charAt(index) <= '9') index++;
        } else throw fail();
        try {
            // Overflowing Long.parseLong becomes a parse failure; "-0" and values beyond
            // ±9,007,199,254,740,991 are rejected as well.
            String number = text.substring(start, index); long parsed = Long.parseLong(number);
            if (number.equals("-0") || parsed > 9_007_199_254_740_991L || parsed < -9_007_199_254_740_991L) throw fail();
            return parsed;
        } catch (NumberFormatException ignored) { throw fail(); }
    }
    private boolean take(char expected) { if (index < text.length() && text.charAt(index) == expected) { index++; return true; } return false; }
    private String quoted() {
        if (!take('"')) throw fail(); StringBuilder out = new StringBuilder(); boolean closed = false;
        while (index < text.length()) {
            char value = text.charAt(index++);
            if (value == '"') { closed = true; break; }
            // Raw control characters must arrive escaped.
            if (value < 0x20) throw fail();
            if (value == '\\') {
                if (index >= text.length()) throw fail(); char escape = text.charAt(index++);
                switch (escape) {
                    case '"': case '\\': case '/': value = escape; break;
                    case 'b': value = '\b'; break; case 'f': value = '\f'; break;
                    case 'n': value = '\n'; break; case 'r': value = '\r'; break; case 't': value = '\t'; break;
                    case 'u':
                        if (index + 4 > text.length()
                                || !text.substring(index, index + 4).matches("[0-9a-fA-F]{4}"))
                            throw fail();
                        value = (char) Integer.parseInt(text.substring(index, index + 4), 16);
                        index += 4; break;
                    default: throw fail();
                }
            }
            out.append(value);
        }
        // The 4,096-character cap applies after unescaping.
        if (!closed || out.length() > 4_096) throw fail(); String result = out.toString();
        for (int i = 0; i < result.length(); i++) {
            char value = result.charAt(i);
            if (Character.isHighSurrogate(value)) {
                if (++i >= result.length() || !Character.isLowSurrogate(result.charAt(i))) throw fail();
            } else if (Character.isLowSurrogate(value)) throw fail();
        }
        return result;
    }
}
