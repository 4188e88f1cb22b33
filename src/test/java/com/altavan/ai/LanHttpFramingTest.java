package com.altavan.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;

/** Request framing the loopback proxy rests on: limits, Host, body framing and the guard cookie. */
public class LanHttpFramingTest {
    private static final String HOST = "Host: 127.0.0.1:3093\r\n";

    private static InputStream in(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static LanHttpFraming.Request read(String head) throws IOException {
        return LanHttpFraming.read(in(head));
    }

    /** Refused by a rule, not merely cut short. */
    private static void refused(String head) {
        assertFalse(head, assertThrows(head, IOException.class, () -> read(head)) instanceof EOFException);
    }

    private static String body(String request) throws IOException {
        InputStream input = in(request);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LanHttpFraming.copy(LanHttpFraming.read(input).body(input), out, LanHttpFraming.MAX_BODY);
        return out.toString(StandardCharsets.ISO_8859_1);
    }

    @Test public void readsHeadersAndExactlyTheDeclaredBody() throws IOException {
        InputStream input = in("POST /api/household-sync?x=1 HTTP/1.0\r\nHost:  127.0.0.1:3093 \r\n"
            + "Content-Length: 5\r\nX-Tab:\tv\u00e9\r\n\r\nhelloNEXT");
        LanHttpFraming.Request request = LanHttpFraming.read(input);
        assertEquals("POST", request.method);
        assertEquals("/api/household-sync?x=1", request.target);
        assertEquals("127.0.0.1:3093", request.headers.get("host"));
        assertEquals("v\u00e9", request.headers.get("x-tab"));
        InputStream body = request.body(input);
        assertEquals("hello", new String(body.readAllBytes(), StandardCharsets.ISO_8859_1));
        assertEquals(-1, body.read());
        assertEquals("NEXT", new String(input.readAllBytes(), StandardCharsets.ISO_8859_1));
        assertEquals("", body("GET / HTTP/1.1\r\n" + HOST + "\r\nignored"));
        assertEquals("hello world, and", body("PUT /x HTTP/1.1\r\n" + HOST + "Transfer-Encoding: chunked\r\n\r\n"
            + "5\r\nhello\r\nB\r\n world, and\r\n0\r\n\r\n"));
        assertThrows(EOFException.class, () -> body("POST / HTTP/1.1\r\n" + HOST + "Content-Length: 6\r\n\r\nhello"));
    }

    @Test public void enforcesLineHeaderAndBodyLimits() throws IOException {
        read("GET /" + "a".repeat(8178) + " HTTP/1.1\r\n" + HOST + "\r\n");
        refused("GET /" + "a".repeat(8179) + " HTTP/1.1\r\n" + HOST + "\r\n");
        read("GET / HTTP/1.1\r\n" + HOST + "X: " + "v".repeat(16381) + "\r\n\r\n");
        refused("GET / HTTP/1.1\r\n" + HOST + "X: " + "v".repeat(16382) + "\r\n\r\n");
        // 38 bytes of request and Host lines, four 16366-byte lines, then a closing CRLF: the 64 KiB
        // budget leaves room for a last header line of 30 bytes, not 31.
        String big = "GET / HTTP/1.1\r\n" + HOST;
        for (int i = 0; i < 4; i++) big += "X" + i + ": " + "v".repeat(16360) + "\r\n";
        read(big + "Y: " + "v".repeat(27) + "\r\n\r\n");
        refused(big + "Y: " + "v".repeat(28) + "\r\n\r\n");
        String many = "";
        for (int i = 0; i < 99; i++) many += "X" + i + ": v\r\n";
        read("GET / HTTP/1.1\r\n" + HOST + many + "\r\n");
        refused("GET / HTTP/1.1\r\n" + HOST + many + "Y: v\r\n\r\n");
        String post = "POST / HTTP/1.1\r\n" + HOST;
        assertEquals(LanHttpFraming.MAX_BODY, read(post + "Content-Length: 134217728\r\n\r\n").length);
        for (String length : new String[] {"134217729", "0000000000001", "+1", "-1", "1 1", "0x10", ""}) {
            refused(post + "Content-Length: " + length + "\r\n\r\n");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(4, LanHttpFraming.copy(in("abcd"), out, 4));
        assertThrows(IOException.class, () -> LanHttpFraming.copy(in("abcde"), new ByteArrayOutputStream(), 4));
    }

    @Test public void hostMustBeExactlyTheLoopbackOrigin() throws IOException {
        read("GET / HTTP/1.1\r\nhOsT: 127.0.0.1:3093\r\n\r\n");
        for (String host : new String[] {"", "Host: localhost:3093\r\n", "Host: 127.0.0.1\r\n",
                "Host: 127.0.0.1:3093.\r\n", "Host: 127.0.0.1:80\r\n", "Host: evil.example\r\n",
                HOST + "host: 127.0.0.1:3093\r\n", HOST + "Upgrade: websocket\r\n",
                HOST + "Expect: 100-continue\r\n"}) {
            refused("GET / HTTP/1.1\r\n" + host + "\r\n");
        }
    }

    @Test public void refusesMalformedOrAmbiguousRequests() {
        for (String line : new String[] {"PATCH / HTTP/1.1", "get / HTTP/1.1", "CONNECT / HTTP/1.1",
                "GET / HTTP/2", "GET / http/1.1", "GET  / HTTP/1.1", "GET / HTTP/1.1 ", "GET /",
                "GET http://127.0.0.1:3093/ HTTP/1.1", "GET * HTTP/1.1"}) {
            refused(line + "\r\n" + HOST + "\r\n");
        }
        for (String header : new String[] {"NoColon", ": v", " X: v", "\tX: v", "Bad Name: v",
                "X: a\u0001b", "X: a\u007fb", "X: a\u0000b", "X: a\nb", "X: a\rb"}) {
            refused("GET / HTTP/1.1\r\n" + HOST + header + "\r\n\r\n");
        }
        refused("GET / HTTP/1.1\n" + HOST + "\r\n");
        assertThrows(EOFException.class, () -> read("GET / HTTP/1.1\r\n" + HOST));
        String post = "POST / HTTP/1.1\r\n" + HOST;
        refused(post + "Content-Length: 1\r\nTransfer-Encoding: chunked\r\n\r\n");
        refused(post + "Transfer-Encoding: gzip, chunked\r\n\r\n");
        refused(post + "Transfer-Encoding: Chunked\r\n\r\n");
        for (String method : new String[] {"GET", "HEAD"}) {
            refused(method + " / HTTP/1.1\r\n" + HOST + "Content-Length: 1\r\n\r\nx");
            refused(method + " / HTTP/1.1\r\n" + HOST + "Transfer-Encoding: chunked\r\n\r\n0\r\n\r\n");
        }
    }

    @Test public void targetsMustBePlainOriginFormPaths() {
        assertTrue(LanHttpFraming.safeTarget("/a/b?q=%2f&r=1"));
        assertTrue(LanHttpFraming.safeTarget("/caf%C3%A9"));
        for (String target : new String[] {null, "", "a", "//evil.example/x", "/a\\b", "/a/../b",
                "/a/%2e%2e/b", "/a/..", "/a/./b", "/a/.", "/a%2Fb", "/a%5cb", "/a%00", "/a%1f",
                "/a%7F", "/a b", "/a\u00e9", "/a#f", "/a%zz", "/" + "a".repeat(8192)}) {
            assertFalse(target, LanHttpFraming.safeTarget(target));
        }
    }

    @Test public void chunkedBodiesRefuseExtensionsTrailersAndOversize() {
        String head = "POST / HTTP/1.1\r\n" + HOST + "Transfer-Encoding: chunked\r\n\r\n";
        for (String chunks : new String[] {"5;x=1\r\nhello\r\n0\r\n\r\n", "5\r\nhello\r\n0\r\nX: y\r\n\r\n",
                "5\r\nhelloXY0\r\n\r\n", "8000001\r\n", "1\r\nx\r\n8000000\r\n", "000000001\r\nx\r\n0\r\n\r\n",
                "-1\r\n", "\r\n"}) {
            assertFalse(chunks, assertThrows(IOException.class, () -> body(head + chunks)) instanceof EOFException);
        }
        assertThrows(EOFException.class, () -> body(head + "5\r\nhel"));
    }

    @Test public void guardCookieMustAppearOnceAndMatch() {
        String guard = "g-123";
        assertTrue(LanHttpFraming.authorized("__frAiLanSession=g-123", guard));
        assertTrue(LanHttpFraming.authorized("a=1;  __frAiLanSession=g-123 ; b=2", guard));
        for (String cookie : new String[] {null, "", "a=1", "__frAiLanSession=g-12", "__frAiLanSession=g-1234",
                "__fraiLanSession=g-123", "x__frAiLanSession=g-123", "__frAiLanSession =g-123",
                "__frAiLanSession=g-123; __frAiLanSession=g-123"}) {
            assertFalse(cookie, LanHttpFraming.authorized(cookie, guard));
        }
        assertFalse(LanHttpFraming.authorized("__frAiLanSession=g-123", null));
        assertEquals("a=1; b=2", LanHttpFraming.businessCookies("a=1; __frAiLanSession=z;b=2; __frAiLanSession=y"));
        assertEquals("", LanHttpFraming.businessCookies(null));
        Map<String, String> headers = Collections.singletonMap("connection", "close, X-Debug");
        assertTrue(LanHttpFraming.excluded(headers).containsAll(Arrays.asList("x-debug", "close", "host",
            "x-altavan-lan-token", "transfer-encoding")));
        assertFalse(LanHttpFraming.excluded(headers).contains("cookie"));
    }
}
