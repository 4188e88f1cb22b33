/*
 * Provides the shared data helpers for the AI package: typed reads and validation over JSON-shaped
 * maps and lists, a small JSON writer, strict Base64 encoding and decoding, and a size-capped,
 * cancellable stream reader. Maps built by map and written by json keep insertion order. cloneMap
 * deep-copies a tree by writing it to JSON bytes and parsing them back with a 1 MiB limit. The
 * validation helpers report every bad input as IllegalArgumentException, so a caller can treat
 * that one exception type as a rejected payload.
 */
package com.altavan.ai;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class UserAiData {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Builds an insertion-ordered map from alternating key/value arguments; keys are cast to
     * String, so a non-String key throws ClassCastException.
     */
    static Map<String, Object> map(Object... pairs) { Map<String, Object> m = new LinkedHashMap<>(); for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]); return m; }
    @SuppressWarnings("unchecked") static Map<String, Object> object(Object value) { if (!(value instanceof Map)) throw new IllegalArgumentException(); return (Map<String, Object>) value; }
    @SuppressWarnings("unchecked") static List<Object> list(Object value) { if (!(value instanceof List)) throw new IllegalArgumentException(); return (List<Object>) value; }
    /**
     * A missing key or a non-String value reads as the empty string, which required then rejects.
     */
    static String str(Map<String, Object> value, String key) { Object item = value.get(key); return item instanceof String ? (String) item : ""; }
    /**
     * Any Number is truncated with longValue, so 2.9 reads as 2; a missing or non-numeric value
     * gives fallback.
     */
    static long number(Map<String, Object> value, String key, long fallback) { Object item = value.get(key); return item instanceof Number ? ((Number) item).longValue() : fallback; }
    static String required(Map<String, Object> value, String key, int maximum) { String text = str(value, key); if (text.isEmpty() || text.length() > maximum) throw new IllegalArgumentException(); return text; }
    static String id(Map<String, Object> value, String key) { String text = required(value, key, 128); if (!text.matches("[A-Za-z0-9_-]{1,128}")) throw new IllegalArgumentException(); return text; }
    /**
     * Only keys outside the allowed set are rejected; allowed keys that are absent still pass.
     */
    static void fields(Map<String, Object> value, String... allowed) { Set<String> names = new HashSet<>(Arrays.asList(allowed)); if (!names.containsAll(value.keySet())) throw new IllegalArgumentException(); }
    static byte[] bytes(Object value) { return json(value).getBytes(StandardCharsets.UTF_8); }
    static Map<String, Object> parse(byte[] value, int max) throws Exception { return UserAiJson.parse(value, max); }
    static Map<String, Object> cloneMap(Map<String, Object> value) throws Exception { return parse(bytes(value), 1024 * 1024); }

    static String json(Object value) { StringBuilder out = new StringBuilder(); write(value, out); return out.toString(); }

    private static void write(Object value, StringBuilder out) {
        if (value == null) { out.append("null"); return; }
        if (value instanceof String) { out.append('"'); String text = (String) value; for (int i = 0; i < text.length(); i++) { char ch = text.charAt(i); if (ch == '"' || ch == '\\') out.append('\\').append(ch); else if (ch < 0x20) out.append(String.format(Locale.ROOT, "\\u%04x", (int) ch)); else out.append(ch); } out.append('"'); return; }
        if (value instanceof Boolean || value instanceof Number) { out.append(value); return; }
        if (value instanceof Map) { out.append('{'); boolean comma = false; for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) { if (comma) out.append(','); comma = true; write(e.getKey(), out); out.append(':'); write(e.getValue(), out); } out.append('}'); return; }
        if (value instanceof List) { out.append('['); boolean comma = false; for (Object v : (List<?>) value) { if (comma) out.append(','); comma = true; write(v, out); } out.append(']'); return; }
        // Any other type throws, which also makes cloneMap reject trees that hold such values.
        throw new IllegalArgumentException();
    }

    /**
     * Each 3-byte group becomes 4 characters; a final group of 1 or 2 bytes pads its missing
     * characters with "==" or "=", so two bytes give three characters plus "=". URL mode swaps +
     * and / for - and _ and drops the padding.
     */
    static String b64(byte[] bytes, boolean url) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bytes.length; i += 3) {
            int a = bytes[i] & 255, b = i + 1 < bytes.length ? bytes[i + 1] & 255 : 0, c = i + 2 < bytes.length ? bytes[i + 2] & 255 : 0;
            out.append(ALPHABET.charAt(a >> 2)).append(ALPHABET.charAt(((a & 3) << 4) | (b >> 4)));
            out.append(i + 1 < bytes.length ? ALPHABET.charAt(((b & 15) << 2) | (c >> 6)) : '=');
            out.append(i + 2 < bytes.length ? ALPHABET.charAt(c & 63) : '=');
        }
        String result = out.toString();
        return url ? result.replace('+', '-').replace('/', '_').replace("=", "") : result;
    }

    static byte[] unb64(String text, boolean url) {
        // The regex admits padding only in standard mode, and the encoder never produces a length
        // of 4n+1, so such input is rejected up front.
        if (text == null || text.length() > 24 * 1024 * 1024 || !text.matches(url ? "[A-Za-z0-9_-]*" : "[A-Za-z0-9+/]*={0,2}")
                || text.length() % 4 == 1) throw new IllegalArgumentException();
        String raw = url ? text.replace('-', '+').replace('_', '/') : text;
        int pad = raw.indexOf('=');
        // Padding is accepted only in complete 4-character groups; for example "QQ=" fails here.
        if (pad >= 0 && raw.length() % 4 != 0) throw new IllegalArgumentException();
        if (pad >= 0) raw = raw.substring(0, pad);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (int i = 0; i < raw.length(); i++) {
            int value = ALPHABET.indexOf(raw.charAt(i));
            if (value < 0) throw new IllegalArgumentException();
            // Six bits are appended per character, and a byte is emitted whenever eight are
            // available; "QQ" emits 65 and leaves 4 zero bits, while "QR" leaves a 1 and is
            // rejected below.
            buffer = (buffer << 6) | value; bits += 6;
            if (bits >= 8) { bits -= 8; out.write((buffer >> bits) & 255); }
        }
        // Leftover bits must be zero, otherwise the input is not canonical.
        if (bits > 0 && (buffer & ((1 << bits) - 1)) != 0) throw new IllegalArgumentException();
        byte[] result = out.toByteArray();
        // Only accept input that re-encodes to exactly the same text.
        if (!b64(result, url).equals(text)) throw new IllegalArgumentException();
        return result;
    }

    /**
     * Checks the cancellation before every read and once after end of stream, and tests the size
     * before copying, so the buffer never exceeds max: with max 8192, a stream of 8192 bytes
     * passes and 8193 throws.
     */
    static byte[] read(InputStream input, int max, UserAiTransport.Cancellation operation) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
        while (true) { operation.check(); int n = input.read(buffer); if (n < 0) break; if (out.size() + n > max) throw new IOException("AI response exceeded the allowed size."); out.write(buffer, 0, n); }
        operation.check(); return out.toByteArray();
    }

    private UserAiData() { }
}
