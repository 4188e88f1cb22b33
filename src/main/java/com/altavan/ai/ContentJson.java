/*
 * Parses a connection message as strict JSON into LinkedHashMap, ArrayList, String, Long, Boolean
 * and null values, and offers checks for validating the resulting object. Both parse entry points
 * first demand strict UTF-8. A recursive reader then walks the text with a single cursor and a
 * node count shared across the whole parse. The top-level value must be an object, and only
 * whitespace may follow it. The static fields, optionalFields, string and integer helpers enforce
 * an exact key set and the type of each field, and every failure is an IllegalArgumentException.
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

final class ContentJson {
    private final String value;
    /**
     * Cursor into value; every reading method advances it past what it consumed.
     */
    private int at;
    /**
     * Counts every value read anywhere in the document, which bounds total work whatever the
     * nesting.
     */
    private int nodes;

    private ContentJson(String value) { this.value = value; }

    static Map<String, Object> parse(String value) throws Exception {
        if (value == null || value.length() > 16384) throw new IllegalArgumentException("Oversized connection message.");
        // Strict encoding rejects strings holding unpaired surrogates instead of replacing them;
        // the UTF-8 bytes are then held to 16384 bytes, so a 16384-character string with non-ASCII
        // text can still be refused.
        ByteBuffer bytes = StandardCharsets.UTF_8.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .encode(CharBuffer.wrap(value));
        byte[] data = new byte[bytes.remaining()];
        bytes.get(data);
        return parse(data);
    }

    static Map<String, Object> parse(byte[] value) throws Exception {
        return parse(value, 16384);
    }

    static Map<String, Object> parse(byte[] value, int maximum) throws Exception {
        // A limit chosen by the caller is capped at 8,388,608 bytes.
        if (maximum > 8_388_608 || value.length > maximum)
            throw new IllegalArgumentException("Oversized connection message.");
        // REPORT makes invalid UTF-8 throw CharacterCodingException instead of turning into
        // replacement characters.
        String text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(value)).toString();
        ContentJson reader = new ContentJson(text);
        Object parsed = reader.read(0);
        // Trailing whitespace is allowed; anything else left over, such as a second value or a
        // fraction after an integer, leaves at short of the length and the message is refused.
        reader.space();
        if (reader.at != text.length() || !(parsed instanceof Map))
            throw new IllegalArgumentException("Invalid connection message.");
        @SuppressWarnings("unchecked")
        Map<String, Object> object = (Map<String, Object>) parsed;
        return object;
    }

    static void fields(Map<String, Object> object, String... required) {
        Set<String> expected = new HashSet<>(Arrays.asList(required));
        // Set equality means a missing key and an extra key both fail; for example, required a and
        // b against keys a, b and c fails.
        if (!expected.equals(object.keySet())) throw new IllegalArgumentException("Unexpected connection fields.");
    }

    static void optionalFields(Map<String, Object> object, Set<String> required,
                               Set<String> optional) {
        // Every required key must be present, and each key must appear in one of the two sets, so
        // any unknown key fails.
        if (!object.keySet().containsAll(required))
            throw new IllegalArgumentException("Missing connection fields.");
        for (String key : object.keySet())
            if (!required.contains(key) && !optional.contains(key))
                throw new IllegalArgumentException("Unexpected connection field.");
    }

    static String string(Map<String, Object> object, String name) {
        Object value = object.get(name);
        // A missing key and an explicit JSON null both give null here, and both are refused.
        if (!(value instanceof String)) throw new IllegalArgumentException("Invalid connection field.");
        return (String) value;
    }

    static long integer(Map<String, Object> object, String name) {
        Object value = object.get(name);
        // Every number the reader accepts is a Long, so this refuses strings, booleans and null
        // but takes any integer in range.
        if (!(value instanceof Long)) throw new IllegalArgumentException("Invalid connection number.");
        return (Long) value;
    }

    private void space() {
        while (at < value.length() && " \t\r\n".indexOf(value.charAt(at)) >= 0) at++;
    }
    private IllegalArgumentException fail() { return new IllegalArgumentException("Invalid connection JSON."); }

    private Object read(int depth) {
        // The top value has depth 0, so values may sit at depths 0 to 8; the 250,001st value read
        // anywhere fails.
        if (depth > 8 || ++nodes > 250_000) throw fail();
        space();
        if (at >= value.length()) throw fail();
        char current = value.charAt(at);
        if (current == '"') return quoted();
        if (current == '{') {
            at++;
            Map<String, Object> object = new LinkedHashMap<>();
            space();
            if (take('}')) return object;
            do {
                space();
                String key = quoted();
                space();
                // Keys must be strings, and a key repeated in the same object is refused rather
                // than overwritten.
                if (!take(':') || object.containsKey(key)) throw fail();
                object.put(key, read(depth + 1));
                space();
                if (take('}')) return object;
            } while (take(','));
            throw fail();
        }
        if (current == '[') {
            at++;
            List<Object> array = new ArrayList<>();
            space();
            if (take(']')) return array;
            do {
                array.add(read(depth + 1));
                space();
                if (take(']')) return array;
            } while (take(','));
            throw fail();
        }
        // Literals are matched by prefix only; letters that follow stay unread and fail at the
        // next delimiter or end check.
        if (value.startsWith("true", at)) { at += 4; return Boolean.TRUE; }
        if (value.startsWith("false", at)) { at += 5; return Boolean.FALSE; }
        if (value.startsWith("null", at)) { at += 4; return null; }
        // Only integers within the exactly representable double range are accepted.
        int start = at;
        if (current == '-') at++;
        if (at >= value.length()) throw fail();
        // A leading 0 stands alone, so 012 reads 0 and leaves 12 to fail later; a minus must be
        // followed by a digit.
        if (value.charAt(at) == '0') at++;
        else if (value.charAt(at) >= '1' && value.charAt(at) <= '9')
            while (at < value.length() && value.charAt(at) >= '0' && value.charAt(at) <= '9') at++;
        else throw fail();
        try {
            String text = value.substring(start, at);
            // Digit strings too long for a long throw NumberFormatException and become the same
            // JSON failure.
            long whole = Long.parseLong(text);
            // The bound is 2^53 − 1: 9007199254740991 passes and 9007199254740992 fails; -0 fails
            // even though it parses to 0.
            if (text.equals("-0") || whole > 9_007_199_254_740_991L || whole < -9_007_199_254_740_991L) throw fail();
            return whole;
        } catch (NumberFormatException ex) {
            throw fail();
        }
    }

    private boolean take(char wanted) {
        if (at < value.length() && value.charAt(at) == wanted) { at++; return true; }
        return false;
    }

    private String quoted() {
        if (!take('"')) throw fail();
        StringBuilder result = new StringBuilder();
        boolean closed = false;
        while (at < value.length()) {
            char current = value.charAt(at++);
            if (current == '"') { closed = true; break; }
            // Raw control characters below U+0020 must be escaped inside strings.
            if (current < 0x20) throw fail();
            if (current == '\\') {
                if (at >= value.length()) throw fail();
                char escaped = value.charAt(at++);
                switch (escaped) {
                    case '"', '\\', '/' -> current = escaped;
                    case 'b' -> current = '\b';
                    case 'f' -> current = '\f';
                    case 'n' -> current = '\n';
                    case 'r' -> current = '\r';
                    case 't' -> current = '\t';
                    case 'u' -> {
                        // Exactly four hex digits must follow a u escape; the resulting code unit
                        // may be half of a surrogate pair, which the pair check below validates.
                        if (at + 4 > value.length() || !value.substring(at, at + 4)
                                .matches("[0-9a-fA-F]{4}")) throw fail();
                        current = (char) Integer.parseInt(value.substring(at, at + 4), 16);
                        at += 4;
                    }
                    default -> throw fail();
                }
            }
            result.append(current);
        }
        // An unterminated string fails, as does one longer than 8,388,608 characters after
        // unescaping.
        if (!closed || result.length() > 8_388_608) throw fail();
        // Reject unpaired surrogates.
        String text = result.toString();
        // Escapes can create surrogates that strict decoding never saw, such as an escaped high
        // surrogate followed by a plain letter; each high surrogate must be followed directly by a
        // low one.
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            if (Character.isHighSurrogate(character)) {
                index++;
                if (index >= text.length() || !Character.isLowSurrogate(text.charAt(index))) throw fail();
            } else if (Character.isLowSurrogate(character)) throw fail();
        }
        return text;
    }
}
