package com.altavan.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Signed envelopes as the class comment of NativeContentManifest describes them. */
public class NativeContentManifestTest {
  private static final String BASE = "0.2.0-ai-preview-20261117140021-b52176fd";
  private static final String NEXT = "0.2.0-ai-preview-20261201000000-0a1b2c3d";
  private final KeyPair signer = pair();
  private final PublicKey key = load(signer);

  @Test public void signedGenerationsLoadAndFollowTheBaseline() throws Exception {
    byte[] basePayload = payload(BASE, 1, null, null, "index.html", "js/app.js");
    NativeContentManifest baseline = new NativeContentManifest(envelope(basePayload, signer.getPrivate()), key);
    baseline.baseline(BASE);
    assertEquals(ConnectCrypto.hash(basePayload), baseline.payloadHash);
    assertEquals("js/app.js", baseline.files.get("js/app.js").path);

    NativeContentManifest update = manifest(payload(NEXT, 2, BASE, baseline.payloadHash, "index.html"));
    update.targetOf(baseline, baseline);
    assertTrue(update.files.get("index.html").same(baseline.files.get("index.html")));
    assertTrue(!update.files.get("index.html").same(null));
    NativeContentManifest later = manifest(payload(NEXT, 3, BASE, baseline.payloadHash, "index.html"));
    later.targetOf(update, baseline);
    assertThrows(GeneralSecurityException.class, () -> update.targetOf(later, baseline));
  }

  @Test public void refusesForeignSignaturesPathsAndBases() throws Exception {
    byte[] good = payload(BASE, 1, null, null, "index.html");
    assertThrows(GeneralSecurityException.class, () -> new NativeContentManifest(envelope(good, pair().getPrivate()), key));
    for (String path : new String[] {"../index.html", "a//b", "/index.html", "a\\b", "./x", "manifest.json", "a\u0001b"}) {
      assertThrows(path, GeneralSecurityException.class, () -> manifest(payload(BASE, 1, null, null, "index.html", path)));
    }
    assertThrows(GeneralSecurityException.class, () -> manifest(payload(BASE, 1, null, null, "index.html", "index.html")));
    byte[] unlisted = new String(good, StandardCharsets.UTF_8).replace("\"asset\":\"index.html\"", "\"asset\":\"gone.html\"")
        .getBytes(StandardCharsets.UTF_8);
    assertThrows(GeneralSecurityException.class, () -> manifest(unlisted));
    assertThrows(GeneralSecurityException.class, () -> NativeContentTransport.objectUrl(ConnectCrypto.hash(good).toUpperCase()));

    NativeContentManifest baseline = manifest(good);
    assertThrows(GeneralSecurityException.class, () -> baseline.baseline(NEXT));
    NativeContentManifest otherHash = manifest(payload(NEXT, 2, BASE, ConnectCrypto.hash(new byte[0]), "index.html"));
    assertThrows(GeneralSecurityException.class, () -> otherHash.targetOf(baseline, baseline));
    NativeContentManifest otherBase = manifest(payload(NEXT, 2, NEXT, baseline.payloadHash, "index.html"));
    assertThrows(GeneralSecurityException.class, () -> otherBase.targetOf(baseline, baseline));
    assertThrows(GeneralSecurityException.class, () -> otherBase.baseline(NEXT));
  }

  private NativeContentManifest manifest(byte[] payload) throws Exception {
    return new NativeContentManifest(envelope(payload, signer.getPrivate()), key);
  }

  private static byte[] payload(String build, long revision, String baseBuild, String baseHash, String... paths) throws Exception {
    String hash = ConnectCrypto.hash("<p>".getBytes(StandardCharsets.UTF_8));
    JSONArray files = new JSONArray();
    for (String path : paths) files.put(new JSONObject().put("path", path).put("sha256", hash).put("bytes", 3));
    JSONObject entry = new JSONObject().put("asset", paths[0]).put("mimeType", "text/html").put("sha256", hash).put("bytes", 3);
    JSONObject value = new JSONObject().put("buildId", build).put("revision", revision).put("files", files)
        .put("kitchenManifest", new JSONObject().put("schemaVersion", 1).put("buildId", build)
            .put("release", new JSONObject().put("buildId", build)).put("entries", new JSONObject().put("/", entry)));
    if (baseBuild != null) value.put("baseBuildId", baseBuild).put("baseManifestHash", baseHash).put("releaseVersion", "0.2.19");
    return value.toString().getBytes(StandardCharsets.UTF_8);
  }

  private static byte[] envelope(byte[] payload, PrivateKey privateKey) throws Exception {
    Signature signature = Signature.getInstance("SHA256withECDSA");
    signature.initSign(privateKey);
    signature.update(payload);
    Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
    return new JSONObject().put("payload", encoder.encodeToString(payload))
        .put("signature", encoder.encodeToString(signature.sign())).toString().getBytes(StandardCharsets.UTF_8);
  }

  private static PublicKey load(KeyPair pair) {
    try {
      String asset = "{\"publicKey\":\"" + Base64.getUrlEncoder().withoutPadding().encodeToString(pair.getPublic().getEncoded()) + "\"}";
      return NativeContentManifest.publicKey(asset.getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) { throw new AssertionError(e); }
  }

  private static KeyPair pair() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
      generator.initialize(new ECGenParameterSpec("secp256r1"));
      return generator.generateKeyPair();
    } catch (Exception e) { throw new AssertionError(e); }
  }
}
