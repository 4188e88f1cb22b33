/*
 * Tests LanTls and LanRemoteHealth against a real TLS server running in this JVM. For each test,
 * Desktop makes a fresh EC key and self-signed certificate and serves on a random 127/8 address.
 * It records every request head and client certificate, so the tests can check what the phone
 * sent. The pin is the hash of the desktop's public key. The tests check that only the pinned key
 * is trusted and that a redirect is not followed. They also check that a client certificate is
 * sent only for a pairing that carries an identity, and that health needs the expected build and
 * honours the caller's supplier.
 */
package com.altavan.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.AndroidKeyStoreStandIn;

/** LanTls and LanRemoteHealth against a TLS desktop on a loopback address at port 33553. */
public class LanTlsTest {
  /**
   * A new Desktop is built for each test. stop closes its socket so the next test can bind port
   * 33553 again.
   */
  private Desktop desktop;

  @Before public void start() throws Exception { AndroidKeyStoreStandIn.install(); desktop = new Desktop(); }
  @After public void stop() throws Exception { desktop.close(); }

  @Test public void trustsOnlyThePinAndFollowsNoRedirect() throws Exception {
    // A 302 back to the same desktop. If LanTls followed it, a second request head would be
    // recorded.
    desktop.reply = "HTTP/1.1 302 Found\r\nLocation: https://" + desktop.address + ":33553/elsewhere\r\nContent-Length: 0\r\n\r\n";
    // This three-argument open sends no token header and presents no client certificate, as the
    // asserts below show.
    HttpsURLConnection connection = LanTls.open(desktop.address, desktop.pin, "/_altavan/lan/pair");
    assertEquals(302, connection.getResponseCode());
    connection.disconnect();
    assertEquals(1, desktop.requests.size());
    assertTrue(desktop.requests.get(0).startsWith("GET /_altavan/lan/pair "));
    assertFalse(desktop.requests.get(0).toLowerCase().contains("x-altavan-lan-token"));
    assertNull(desktop.clients.get(0));

    // A pin hashed from unrelated bytes cannot match the desktop's key. The handshake must fail
    // before any request head is read, so the count stays at one.
    String other = ConnectCrypto.hash(new byte[] {1});
    try {
      LanTls.open(desktop.address, other, "/_altavan/lan/info", null).getResponseCode();
      fail("a certificate without the pinned key was trusted");
    } catch (IOException refused) {
      assertEquals(1, desktop.requests.size());
    }
  }

  @Test public void presentsThePhoneCertificateOnlyForItsIdentity() throws Exception {
    desktop.reply = ok("{}");
    // The identity whose fingerprint is saved into the version-2 pairing below.
    ConnectClientIdentity identity = ConnectClientIdentity.obtain(true);
    // A version-2 pairing with clientKeyFingerprint and session fields makes open present the
    // identity's certificate. The public key of the certificate the desktop recorded then hashes
    // to the same fingerprint.
    JSONObject saved = saved().put("connectionVersion", 2).put("clientKeyFingerprint", identity.fingerprint)
        .put("sessionId", UUID.randomUUID().toString()).put("sessionHash", ConnectCrypto.hash(new byte[0]))
        .put("androidBrowserDeviceId", "browser-1").put("requestId", UUID.randomUUID().toString())
        .put("state", "active").put("pendingExpiresAt", 1L);
    assertEquals(200, LanTls.open(desktop.address, LanConfiguration.saved(saved), "/_altavan/lan/info").getResponseCode());
    assertEquals(identity.fingerprint, ConnectCrypto.hash(desktop.clients.get(0).getPublicKey().getEncoded()));
    // The version-1 pairing from saved() presents no certificate, so the desktop records null for
    // this second connection.
    assertEquals(200, LanTls.open(desktop.address, LanConfiguration.saved(saved()), "/_altavan/lan/info").getResponseCode());
    assertNull(desktop.clients.get(1));
  }

  @Test public void healthMatchesTheExpectedBuildWhileCurrent() throws Exception {
    LanConfiguration paired = LanConfiguration.saved(saved());
    // A thread-safe set that matches puts its open connection into while the request runs. It must
    // be empty again once matches returns.
    Set<HttpsURLConnection> active = Collections.newSetFromMap(new ConcurrentHashMap<>());
    List<Integer> registered = new ArrayList<>();
    desktop.reply = ok(new JSONObject().put("buildId", NativeContentStore.expectedBuild()).toString());
    // The supplier records active's size each time it is asked. The second entry is 1, so it was
    // also asked while the connection was open.
    assertTrue(LanRemoteHealth.matches(paired, desktop.address, active, () -> registered.add(active.size())));
    assertTrue(desktop.requests.get(0).startsWith("GET /api/app-version "));
    // Unlike the pair request in the first test, the health request carries the pairing's
    // credential in X-Altavan-Lan-Token.
    assertTrue(desktop.requests.get(0).contains("X-Altavan-Lan-Token: " + paired.credential));
    assertEquals(1, (int) registered.get(1));
    assertTrue(active.isEmpty());

    AtomicInteger checks = new AtomicInteger();
    // Same current build, but the supplier answers 1<3 true, then 2<3 true, then 3<3 false. That
    // third answer makes matches return false.
    assertFalse(LanRemoteHealth.matches(paired, desktop.address, active, () -> checks.incrementAndGet() < 3));
    // A buildId that differs from the expected one makes matches false even while the supplier
    // stays true.
    desktop.reply = ok("{\"buildId\":\"0.2.0-ai-preview-20991231235959-00000000\"}");
    assertFalse(LanRemoteHealth.matches(paired, desktop.address, active, () -> true));
    // Both refusals still removed their connection from active.
    assertTrue(active.isEmpty());
  }

  /**
   * Version-1 pairing JSON with a random 32-byte token, the desktop's pin and the expected build.
   * The tests reach the desktop through the address argument, not the saved 10.0.0.5.
   */
  private JSONObject saved() throws Exception {
    byte[] token = new byte[32];
    new SecureRandom().nextBytes(token);
    return new JSONObject().put("v", 1).put("serverId", UUID.randomUUID().toString())
        .put("addresses", new JSONArray().put("10.0.0.5")).put("port", 33553).put("pin", desktop.pin)
        .put("buildId", NativeContentStore.expectedBuild()).put("deviceToken", ConnectCrypto.encode(token))
        .put("deviceId", UUID.randomUUID().toString());
  }

  /**
   * Content-Length counts UTF-8 bytes, not chars. Connection: close matches serve, which handles
   * one request per socket.
   */
  private static String ok(String json) {
    return "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: "
        + json.getBytes(StandardCharsets.UTF_8).length + "\r\nConnection: close\r\n\r\n" + json;
  }

  /**
   * A self-signed desktop on a random 127/8 address (the URL's port is fixed), asking for but not
   * requiring a client certificate; it answers every request with reply and records the request
   * head and the client certificate (null when none).
   */
  private static final class Desktop implements AutoCloseable {
    final String address;
    final String pin;
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    final List<X509Certificate> clients = Collections.synchronizedList(new ArrayList<>());
    volatile String reply;
    private final SSLServerSocket server;

    Desktop() throws Exception {
      SecureRandom random = new SecureRandom();
      // Each octet is 1 to 254, so the address never ends in .0 or .255 and changes from test to
      // test.
      address = "127." + (1 + random.nextInt(254)) + "." + (1 + random.nextInt(254)) + "." + (1 + random.nextInt(254));
      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
      generator.initialize(256);
      KeyPair pair = generator.generateKeyPair();
      X500Principal name = new X500Principal("CN=Windows desktop");
      // Valid from one day before now to one day after, with serial 1. Only the pin, not a chain,
      // makes the phone accept it.
      X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
          name, BigInteger.ONE, new Date(System.currentTimeMillis() - 86_400_000L),
          new Date(System.currentTimeMillis() + 86_400_000L), name, pair.getPublic())
          .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
      // The expected pin that the tests pass to LanTls and store in saved().
      pin = ConnectCrypto.hash(pair.getPublic().getEncoded());
      // A PKCS12 store with an empty password, used only to load the key manager.
      KeyStore keys = KeyStore.getInstance("PKCS12");
      keys.load(null);
      keys.setKeyEntry("desktop", pair.getPrivate(), new char[0], new Certificate[] {certificate});
      KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
      managers.init(keys, new char[0]);
      SSLContext context = SSLContext.getInstance("TLS");
      // Accepts any client certificate, so the server records whatever the phone presents instead
      // of ending the handshake.
      context.init(managers.getKeyManagers(), new TrustManager[] {new X509TrustManager() {
        @Override public void checkClientTrusted(X509Certificate[] chain, String type) {}
        @Override public void checkServerTrusted(X509Certificate[] chain, String type) {}
        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
      }}, null);
      server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
      // Lets the next test bind the same address and port right after close.
      server.setReuseAddress(true);
      server.bind(new InetSocketAddress(InetAddress.getByName(address), 33553));
      // Wanted but not required: a phone without a certificate still connects and is recorded as
      // null.
      server.setWantClientAuth(true);
      Thread thread = new Thread(this::serve, "desktop");
      // A daemon thread, so an accept that is still blocked cannot keep the JVM running.
      thread.setDaemon(true);
      thread.start();
    }

    private void serve() {
      while (!server.isClosed()) {
        try (SSLSocket socket = (SSLSocket) server.accept()) {
          // The handshake comes first, so a refused pin ends the connection here, before anything
          // is recorded.
          socket.startHandshake();
          Certificate[] peer = null;
          // getPeerCertificates throws an IOException subtype when the client sent no certificate,
          // and peer then stays null.
          try { peer = socket.getSession().getPeerCertificates(); } catch (IOException none) { }
          InputStream input = socket.getInputStream();
          ByteArrayOutputStream head = new ByteArrayOutputStream();
          // Reads one byte at a time until the blank line that ends the head, and never reads a
          // body. ISO-8859-1 maps each byte to one char.
          while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            int next = input.read();
            if (next < 0) break;
            head.write(next);
          }
          // clients and requests grow in step, so index i in each describes connection i.
          clients.add(peer == null ? null : (X509Certificate) peer[0]);
          requests.add(head.toString(StandardCharsets.ISO_8859_1));
          socket.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
          socket.getOutputStream().flush();
        } catch (IOException refusedOrClosed) {
          // A refused handshake ends that connection only.
        }
      }
    }

    /**
     * Closing makes the blocked accept throw, and the loop then stops because isClosed is true.
     */
    @Override public void close() throws IOException { server.close(); }
  }
}
