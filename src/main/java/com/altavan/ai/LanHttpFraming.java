/*
 * Parses and checks one HTTP/1.x request and provides helpers for the session cookie and header
 * filtering. read() takes the request line and headers through line() and rejects anything
 * malformed, oversized, duplicated or ambiguously framed with an IOException. It returns a Request
 * whose body() exposes exactly the declared body, by Content-Length or chunked, as a bounded
 * stream. authorized checks the session cookie in constant time, businessCookies returns the other
 * cookies, and excluded combines the HOP names with those listed in Connection. Every body is
 * capped at MAX_BODY, 128 MiB.
 */
package com.altavan.ai;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class LanHttpFraming {
    static final long MAX_BODY = 128L * 1024 * 1024;
    static final String COOKIE = "__frAiLanSession";
    /**
     * All names are lowercase, matching the keys read() stores, so lookups need no case folding.
     */
    static final Set<String> HOP = new HashSet<>(Arrays.asList(
            "connection", "keep-alive", "proxy-authenticate", "proxy-authorization",
            "te", "trailer", "transfer-encoding", "upgrade", "host", "expect",
            "x-altavan-lan-token", "x-forwarded-host", "x-forwarded-proto",
            "x-forwarded-for", "forwarded"));

    static final class Request {
        final String method;
        final String target;
        final Map<String, String> headers;
        final long length;
        final boolean chunked;

        Request(
            String method, String target, Map<String, String> headers,
            long length, boolean chunked
        ) {
            this.method = method;
            this.target = target;
            this.headers = headers;
            this.length = length;
            this.chunked = chunked;
        }

        /**
         * Reads from the same input that read() consumed, starting at the first body byte.
         */
        InputStream body(InputStream in) {
            if (chunked) return new ChunkedBody(in);
            return new FixedBody(in, length);
        }
    }

    /**
     * Yields exactly length bytes and then -1; input that ends early raises EOFException instead
     * of giving a short body.
     */
    private static final class FixedBody extends InputStream {
        final InputStream input;
        long left;

        FixedBody(InputStream input, long length) {
            this.input = input;
            this.left = length;
        }

        @Override public int read() throws IOException {
            if (left == 0) return -1;
            int value = input.read();
            if (value < 0) throw new EOFException("Incomplete body.");
            left--;
            return value;
        }

        @Override public int read(byte[] bytes, int offset, int count) throws IOException {
            if (count == 0) return 0;
            if (left == 0) return -1;
            // Never requests more than what is left, so bytes after the body stay unread in input.
            int read = input.read(bytes, offset, (int) Math.min(left, count));
            if (read < 0) throw new EOFException("Incomplete body.");
            left -= read;
            return read;
        }
    }

    /**
     * Decodes chunked coding: a hex size line, that many bytes, then CRLF, ending with a zero-size
     * chunk and an empty line. Chunk extensions and trailers are rejected, and the total of all
     * chunks may not exceed MAX_BODY.
     */
    private static final class ChunkedBody extends InputStream {
        final InputStream input;
        long left;
        long total;
        boolean ended;
        boolean delimiter;

        ChunkedBody(InputStream input) {
            this.input = input;
        }

        /**
         * Advances only when the current chunk is used up. delimiter is set once a chunk's data is
         * fully read, so the CRLF after it is checked before the next size line.
         */
        private void next() throws IOException {
            if (left > 0 || ended) return;
            if (delimiter) {
                if (input.read() != '\r' || input.read() != '\n') {
                    throw new IOException("Invalid chunk delimiter.");
                }
                delimiter = false;
            }
            String sizeLine = line(input, 32);
            // Accepts one to eight hex digits, so a size is at most 0xFFFFFFFF and parseLong
            // cannot overflow; anything after the digits, such as a ";" extension, fails the
            // match.
            if (!sizeLine.matches("[0-9a-fA-F]{1,8}")) {
                throw new IOException("Invalid chunk size.");
            }
            left = Long.parseLong(sizeLine, 16);
            // Written as a subtraction so it cannot overflow; after 100 MiB received, the next
            // chunk may be at most 28 MiB.
            if (left > MAX_BODY - total) {
                throw new IOException("Request body too large.");
            }
            if (left == 0) {
                // After the zero-size chunk, only the empty line closing the body is allowed.
                if (!line(input, 16384).isEmpty()) {
                    throw new IOException("Trailers are not accepted.");
                }
                ended = true;
            }
        }

        @Override public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 255;
        }

        @Override public int read(byte[] bytes, int offset, int count) throws IOException {
            if (count == 0) return 0;
            next();
            if (ended) return -1;
            int read = input.read(bytes, offset, (int) Math.min(left, count));
            if (read < 0) throw new EOFException("Incomplete chunk.");
            left -= read;
            total += read;
            if (left == 0) delimiter = true;
            return read;
        }
    }

    /**
     * Accepts only an origin-form target that starts with a single "/", with no backslash, no raw
     * character at or below space or at or above DEL, and no percent-encoded control byte. The
     * decoded path may not contain dot segments, and the raw path may not encode a slash or
     * backslash as %2f or %5c. Example: "/a/%2e%2e/b" decodes to "/a/../b" and is rejected, while
     * "/a/b?q=1" passes.
     */
    static boolean safeTarget(String target) {
        if (target == null || target.length() > 8192 || !target.startsWith("/")
                || target.startsWith("//") || target.indexOf('\\') >= 0
                || target.matches("(?is).*%(0[0-9a-f]|1[0-9a-f]|7f).*")) return false;
        for (int i = 0; i < target.length(); i++) {
            if (target.charAt(i) <= 0x20 || target.charAt(i) >= 0x7f) return false;
        }
        try {
            URI uri = new URI(target);
            String path = uri.getPath();
            return !uri.isAbsolute() && uri.getRawAuthority() == null
                    && uri.getFragment() == null && path != null
                    && !path.startsWith("//") && path.indexOf('\\') < 0
                    && !path.contains("/../") && !path.endsWith("/..")
                    && !path.contains("/./") && !path.endsWith("/.")
                    && !uri.getRawPath().matches("(?is).*%(2f|5c).*");
        } catch (Exception error) {
            return false;
        }
    }

    static boolean headerName(String value) {
        // Token characters only, 1 to 128 long.
        return value != null && value.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]{1,128}");
    }

    static boolean headerValue(String value) {
        if (value == null || value.length() > 16384) return false;
        for (int i = 0; i < value.length(); i++) {
            char letter = value.charAt(i);
            // Tab is the only control character allowed; DEL and every other byte below 32 are
            // rejected.
            if (letter == 127 || (letter < 32 && letter != 9)) return false;
        }
        return true;
    }

    /**
     * Reads one CRLF-terminated line of at most limit bytes and decodes it as ISO-8859-1, so each
     * byte becomes one char. A bare LF, a CR without LF, a NUL byte or a longer line throws, and
     * end of stream before CRLF throws EOFException.
     */
    static String line(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        int read;
        while ((read = input.read()) != -1) {
            if (read == '\r') {
                if (input.read() != '\n') throw new IOException("Invalid HTTP line ending.");
                return value.toString("ISO-8859-1");
            }
            if (read == '\n' || read == 0 || value.size() >= limit) {
                throw new IOException("Invalid HTTP line.");
            }
            value.write(read);
        }
        throw new EOFException("Incomplete HTTP request.");
    }

    static Request read(InputStream input) throws IOException {
        String requestLine = line(input, 8192);
        String[] parts = requestLine.split(" ", -1);
        if (parts.length != 3 || !Arrays.asList("GET", "HEAD", "POST", "PUT",
                "DELETE", "OPTIONS").contains(parts[0]) || !safeTarget(parts[1])
                || !Arrays.asList("HTTP/1.1", "HTTP/1.0").contains(parts[2])) {
            throw new IOException("Unsupported HTTP request.");
        }
        Map<String, String> headers = new LinkedHashMap<>();
        // The +2 counts each line's CRLF toward the 64 KiB header budget.
        int total = requestLine.length() + 2;
        while (true) {
            String line = line(input, 16384);
            total += line.length() + 2;
            // The count is checked before a line is stored, so at most 100 headers pass; a 101st
            // is stored and then rejected when the next line is read.
            if (total > 64 * 1024 || headers.size() > 100) {
                throw new IOException("HTTP headers too large.");
            }
            if (line.isEmpty()) break;
            int split = line.indexOf(':');
            // A leading space or tab would be a folded continuation line, which is refused.
            if (split < 1 || line.startsWith(" ") || line.startsWith("\t")) {
                throw new IOException("Invalid HTTP header.");
            }
            String name = line.substring(0, split);
            String value = line.substring(split + 1);
            if (!headerName(name) || !headerValue(value)) {
                throw new IOException("Invalid HTTP header.");
            }
            // Validation runs on the raw value, and only then is surrounding whitespace trimmed.
            value = value.trim();
            // Names are lowercased before the duplicate check, so "Host" and "host" count as one
            // header.
            if (headers.put(name.toLowerCase(Locale.ROOT), value) != null) {
                throw new IOException("Duplicate HTTP header.");
            }
        }
        // The Host header must be exactly this literal string, and Upgrade and Expect are refused.
        if (!"127.0.0.1:3093".equals(headers.get("host"))
                || headers.containsKey("upgrade") || headers.containsKey("expect")) {
            throw new IOException("Unsupported HTTP destination.");
        }
        String contentLength = headers.get("content-length");
        String transferEncoding = headers.get("transfer-encoding");
        // Both length headers together, or any transfer coding other than exactly "chunked", count
        // as ambiguous.
        if (contentLength != null && transferEncoding != null
                || transferEncoding != null && !"chunked".equals(transferEncoding)) {
            throw new IOException("Ambiguous HTTP framing.");
        }
        // With neither length header, length stays 0 and body() returns an empty stream.
        long length = 0;
        if (contentLength != null) {
            // At most 12 digits keeps parseLong in range before the MAX_BODY comparison.
            if (!contentLength.matches("[0-9]{1,12}")) {
                throw new IOException("Invalid content length.");
            }
            length = Long.parseLong(contentLength);
            if (length > MAX_BODY) throw new IOException("Request body too large.");
        }
        // GET and HEAD may not carry a body, either by length or chunked.
        if ((parts[0].equals("GET") || parts[0].equals("HEAD"))
                && (length > 0 || transferEncoding != null)) {
            throw new IOException("Unexpected request body.");
        }
        return new Request(parts[0], parts[1], headers, length, transferEncoding != null);
    }

    /**
     * Succeeds only if the session cookie appears exactly once and equals expected;
     * MessageDigest.isEqual does not stop at the first differing byte. Example: "a=1;
     * __frAiLanSession=x; __frAiLanSession=x" returns false because of the duplicate.
     */
    static boolean authorized(String cookieHeader, String expected) {
        if (cookieHeader == null || expected == null) return false;
        String[] parts = cookieHeader.split(";");
        String found = null;
        for (String part : parts) {
            String trimmed = part.trim();
            int split = trimmed.indexOf('=');
            if (split > 0 && COOKIE.equals(trimmed.substring(0, split))) {
                if (found != null) return false;
                found = trimmed.substring(split + 1);
            }
        }
        return found != null && MessageDigest.isEqual(
                found.getBytes(StandardCharsets.US_ASCII),
                expected.getBytes(StandardCharsets.US_ASCII)
        );
    }

    /**
     * Joins the other cookies with "; " and drops every session cookie: "a=1; __frAiLanSession=z;
     * b=2" becomes "a=1; b=2".
     */
    static String businessCookies(String header) {
        if (header == null) return "";
        StringBuilder value = new StringBuilder();
        for (String part : header.split(";")) {
            String trimmed = part.trim();
            if (trimmed.startsWith(COOKIE + "=")) continue;
            if (value.length() > 0) value.append("; ");
            value.append(trimmed);
        }
        return value.toString();
    }

    /**
     * Adds every name listed in the Connection header, trimmed and lowercased, to the HOP names:
     * "close, X-Debug" adds "close" and "x-debug".
     */
    static Set<String> excluded(Map<String, String> headers) {
        Set<String> result = new HashSet<>(HOP);
        String connection = headers.get("connection");
        if (connection != null) {
            for (String value : connection.split(",")) {
                result.add(value.trim().toLowerCase(Locale.ROOT));
            }
        }
        return result;
    }

    /**
     * Copies until end of stream and returns the byte count. The check runs before each write, so
     * output never receives more than maximum bytes before the exception.
     */
    static long copy(InputStream input, OutputStream output, long maximum) throws IOException {
        byte[] buffer = new byte[32 * 1024];
        long copied = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            copied += read;
            if (copied > maximum) throw new IOException("Request body too large.");
            output.write(buffer, 0, read);
        }
        return copied;
    }
}
