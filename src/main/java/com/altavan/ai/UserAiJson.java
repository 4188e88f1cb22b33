/*
 * Parses the JSON that AI requests, provider replies and stored AI state carry, with the same
 * hand-written recursive-descent reader as ConnectJson and ContentJson. Input must be at most the
 * caller's byte limit and strictly decoded UTF-8, and the reader must consume all of it and
 * produce an object. Objects become mutable insertion-ordered maps and arrays mutable lists, since
 * callers edit cloned trees. Provider replies carry fractions, so numbers are read in full: an
 * integer that fits a long becomes Long and any other number Double. Strings, booleans and null
 * (kept as a present key) complete the types. Every bad input throws IllegalArgumentException,
 * which callers treat as a rejected payload. fields checks a parsed map's exact key set.
 */
package com.altavan.ai;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class UserAiJson {
    /**
     * Cursor into text; every reading method advances it past what it consumed.
     */
    private final String text; private int at;
    private UserAiJson(String text) { this.text = text; }

    /**
     * The only limit is the caller's, which reaches 27,262,976 bytes for photo requests; the work
     * is linear in the input, and nesting is held to 64 levels.
     */
    static Map<String, Object> parse(byte[] value, int max) throws Exception {
        if (value == null || value.length > max) throw new IllegalArgumentException("Oversized AI message.");
        String input;
        try {
            input = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(value)).toString();
        } catch (CharacterCodingException malformed) { throw new IllegalArgumentException("Invalid AI message encoding."); }
        UserAiJson reader = new UserAiJson(input);
        Object parsed = reader.read(0); reader.space();
        if (reader.at != input.length() || !(parsed instanceof Map)) throw new IllegalArgumentException("Invalid AI message.");
        @SuppressWarnings("unchecked") Map<String, Object> object = (Map<String, Object>) parsed;
        return object;
    }

    /**
     * Exact key-set equality: a missing key and an extra key both fail.
     */
    static void fields(Map<String, Object> value, String... names) {
        if (!new HashSet<>(Arrays.asList(names)).equals(value.keySet())) throw new IllegalArgumentException("Unexpected AI request fields.");
    }

    private void space() { while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++; }
    private IllegalArgumentException fail() { return new IllegalArgumentException("Invalid AI JSON."); }
    private boolean take(char wanted) { if (at < text.length() && text.charAt(at) == wanted) { at++; return true; } return false; }

    private Object read(int depth) {
        if (depth > 64) throw fail();
        space();
        if (at >= text.length()) throw fail();
        char current = text.charAt(at);
        if (current == '"') return quoted();
        if (current == '{') {
            at++; Map<String, Object> object = new LinkedHashMap<>(); space();
            if (take('}')) return object;
            do { space(); String key = quoted(); space();
                // A repeated key is refused rather than overwritten.
                if (!take(':') || object.containsKey(key)) throw fail();
                object.put(key, read(depth + 1)); space();
                if (take('}')) return object;
            } while (take(','));
            throw fail();
        }
        if (current == '[') {
            at++; List<Object> array = new ArrayList<>(); space();
            if (take(']')) return array;
            do { array.add(read(depth + 1)); space(); if (take(']')) return array; } while (take(','));
            throw fail();
        }
        // Literals are matched by prefix; letters that follow stay unread and fail at the next
        // separator or the end check.
        if (text.startsWith("true", at)) { at += 4; return Boolean.TRUE; }
        if (text.startsWith("false", at)) { at += 5; return Boolean.FALSE; }
        if (text.startsWith("null", at)) { at += 4; return null; }
        return number();
    }

    /**
     * Consumes -?(0|[1-9][0-9]*)(.[0-9]+)?([eE][+-]?[0-9]+)? and nothing more, so "01" reads 0 and
     * leaves 1 to fail later, while "1." and "1e" fail here.
     */
    private Object number() {
        int start = at;
        take('-');
        if (!take('0') && !digits()) throw fail();
        boolean whole = true;
        if (take('.')) { whole = false; if (!digits()) throw fail(); }
        if (take('e') || take('E')) { whole = false; if (!take('+')) take('-'); if (!digits()) throw fail(); }
        String literal = text.substring(start, at);
        // An integer too large for a long, like a fraction, becomes a Double; an overflow to
        // infinity is refused because the JSON writer could not write it back.
        if (whole) try { return Long.parseLong(literal); } catch (NumberFormatException beyondLong) { }
        double value = Double.parseDouble(literal);
        if (Double.isInfinite(value)) throw fail();
        return value;
    }

    private boolean digits() {
        int start = at;
        while (at < text.length() && text.charAt(at) >= '0' && text.charAt(at) <= '9') at++;
        return at > start;
    }

    private String quoted() {
        if (!take('"')) throw fail();
        StringBuilder result = new StringBuilder();
        while (true) {
            // Runs of plain characters are copied in one step, which keeps multi-megabyte photo
            // data fast.
            int run = at;
            while (at < text.length() && text.charAt(at) != '"' && text.charAt(at) != '\\' && text.charAt(at) >= 0x20) at++;
            result.append(text, run, at);
            if (at >= text.length()) throw fail();
            char current = text.charAt(at++);
            if (current == '"') break;
            // Raw control characters must arrive escaped.
            if (current < 0x20 || at >= text.length()) throw fail();
            char escaped = text.charAt(at++);
            switch (escaped) {
                case '"', '\\', '/' -> result.append(escaped);
                case 'b' -> result.append('\b');
                case 'f' -> result.append('\f');
                case 'n' -> result.append('\n');
                case 'r' -> result.append('\r');
                case 't' -> result.append('\t');
                case 'u' -> {
                    if (at + 4 > text.length() || !text.substring(at, at + 4).matches("[0-9a-fA-F]{4}")) throw fail();
                    result.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                    at += 4;
                }
                default -> throw fail();
            }
        }
        // Strict decoding leaves no lone surrogate, but escapes can make one; each high surrogate
        // must be followed directly by a low one.
        for (int index = 0; index < result.length(); index++) {
            char character = result.charAt(index);
            if (Character.isHighSurrogate(character)) {
                if (++index >= result.length() || !Character.isLowSurrogate(result.charAt(index))) throw fail();
            } else if (Character.isLowSurrogate(character)) throw fail();
        }
        return result.toString();
    }
}
