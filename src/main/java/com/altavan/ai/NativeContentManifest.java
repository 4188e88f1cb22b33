/*
 * One signed content generation: the bundled baseline, a saved snapshot or the update feed. The
 * constructor verifies the signature over the exact payload bytes with the content-signing key,
 * hashes those bytes, then parses and validates every payload field, so a constructed manifest is
 * signed and well formed; any failure is a GeneralSecurityException with a user sentence.
 * baseline and targetOf add the checks that tie a manifest to the installed baseline and to the
 * active generation.
 *
 * Formats. All JSON is UTF-8 read strictly by ContentJson: no duplicate keys, integers only,
 * depth at most 8, exactly the fields named here. "base64url" means RFC 4648 section 5 without
 * padding.
 * - Key asset content-update-public-key.json: {"publicKey": base64url of the DER
 *   SubjectPublicKeyInfo of an EC P-256 (secp256r1) public key, 91 bytes}.
 * - Envelope (baseline asset, snapshot envelope.json, feed reply): {"payload": base64url of the
 *   payload bytes, "signature": base64url of the ASN.1 DER ECDSA signature, SHA256withECDSA with
 *   the P-256 key, over exactly those payload bytes}. payloadHash is the lowercase hex SHA-256 of
 *   the payload bytes.
 * - Payload, a JSON object: "buildId" (NativeUpdatePolicy.build form); "revision" (integer, at
 *   least 0, higher in every later generation); "files", an array of {"path", "sha256" (64
 *   lowercase hex), "bytes" (0 to 134217728)} naming every kitchen file once, path relative with
 *   no empty, "." or ".." segment, no backslash or control character, at most 1024 characters
 *   and not "manifest.json" (the store writes that name); "kitchenManifest", the object
 *   NativeKitchenAssets reads, whose "buildId" is the payload's and whose every
 *   entries[*].asset is a files path with the same sha256 and bytes; optionally "releaseVersion"
 *   (digits.digits.digits, shown as the available version). The baseline carries no base fields;
 *   every update adds "baseBuildId" and "baseManifestHash", the buildId and payloadHash of the
 *   baseline it was built against.
 */
package com.altavan.ai;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class NativeContentManifest {
    final byte[] payload;
    final String payloadHash, buildId, baseBuildId, baseManifestHash, releaseVersion;
    final long revision;
    /** Keyed by path, in the payload's order. */
    final Map<String, FileEntry> files;

    NativeContentManifest(byte[] envelope, PublicKey key) throws Exception {
        try {
            Map<String, Object> signed = ContentJson.parse(envelope, 8_388_608);
            ContentJson.fields(signed, "payload", "signature");
            payload = decode(ContentJson.string(signed, "payload"));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(payload);
            if (!verifier.verify(decode(ContentJson.string(signed, "signature")))) throw invalid();
            payloadHash = ConnectCrypto.hash(payload);
            Map<String, Object> value = ContentJson.parse(payload, 8_388_608);
            ContentJson.optionalFields(value, new HashSet<>(Arrays.asList("buildId", "revision", "files", "kitchenManifest")),
                    new HashSet<>(Arrays.asList("baseBuildId", "baseManifestHash", "releaseVersion")));
            buildId = ContentJson.string(value, "buildId");
            revision = ContentJson.integer(value, "revision");
            baseBuildId = value.containsKey("baseBuildId") ? ContentJson.string(value, "baseBuildId") : null;
            baseManifestHash = value.containsKey("baseManifestHash") ? ContentJson.string(value, "baseManifestHash") : null;
            releaseVersion = value.containsKey("releaseVersion") ? ContentJson.string(value, "releaseVersion") : null;
            // The base fields come as a pair: both absent (a baseline) or both well formed.
            if (!NativeUpdatePolicy.build(buildId) || revision < 0
                    || (baseBuildId == null) != (baseManifestHash == null)
                    || baseBuildId != null && (!NativeUpdatePolicy.build(baseBuildId) || !baseManifestHash.matches("[0-9a-f]{64}"))
                    || releaseVersion != null && !NativeUpdatePolicy.version(releaseVersion)) throw invalid();
            Map<String, FileEntry> entries = new LinkedHashMap<>();
            for (Object item : (List<?>) value.get("files")) {
                @SuppressWarnings("unchecked") FileEntry file = new FileEntry((Map<String, Object>) item);
                // A repeated path would let two records claim one file on disk.
                if (entries.put(file.path, file) != null) throw invalid();
            }
            files = Collections.unmodifiableMap(entries);
            // Every served asset must be staged with it, or activation would fail only after the
            // download; the casts fail on a value of the wrong type.
            Map<?, ?> kitchen = (Map<?, ?>) value.get("kitchenManifest");
            if (!buildId.equals(kitchen.get("buildId"))) throw invalid();
            for (Object item : ((Map<?, ?>) kitchen.get("entries")).values()) {
                Map<?, ?> entry = (Map<?, ?>) item;
                FileEntry file = files.get(entry.get("asset"));
                if (file == null || !file.sha256.equals(entry.get("sha256")) || !Long.valueOf(file.bytes).equals(entry.get("bytes"))) {
                    throw invalid();
                }
            }
        } catch (Exception failure) {
            // Parser, cast and key errors carry technical texts; users see the one sentence.
            GeneralSecurityException refused = invalid();
            refused.initCause(failure);
            throw refused;
        }
    }

    static PublicKey publicKey(byte[] json) throws Exception {
        Map<String, Object> value = ContentJson.parse(json, 16_384);
        ContentJson.fields(value, "publicKey");
        return ConnectCrypto.publicKey(ContentJson.string(value, "publicKey"));
    }

    static GeneralSecurityException invalid() {
        return new GeneralSecurityException("The content update is not valid. Your kitchen is kept.");
    }

    /** The bundled baseline must be for exactly this build and, having nothing below it, name no base. */
    void baseline(String expectedBuild) throws Exception {
        if (!buildId.equals(expectedBuild) || baseBuildId != null) throw invalid();
    }

    /**
     * An update must be built against this baseline and be newer than both the baseline and the
     * active generation; NativeContentStore.load re-checks the baseline half for saved snapshots.
     */
    void targetOf(NativeContentManifest active, NativeContentManifest baseline) throws Exception {
        if (!baseline.buildId.equals(baseBuildId) || !baseline.payloadHash.equals(baseManifestHash)
                || revision <= baseline.revision || revision <= active.revision) {
            throw new GeneralSecurityException("The content update does not follow the kitchen on this phone. Your kitchen is kept.");
        }
    }

    private static byte[] decode(String value) {
        return Base64.getUrlDecoder().decode(value);
    }

    static final class FileEntry {
        final String path, sha256;
        final long bytes;

        private FileEntry(Map<String, Object> value) {
            ContentJson.fields(value, "path", "sha256", "bytes");
            path = ContentJson.string(value, "path");
            sha256 = ContentJson.string(value, "sha256");
            bytes = ContentJson.integer(value, "bytes");
            // The store writes each file to new File(kitchen, path), so this is the only guard
            // against paths that leave the snapshot; the rules mirror NativeKitchenAssets.Entry.
            if (path.length() > 1024 || path.indexOf('\\') >= 0 || path.equals("manifest.json")
                    || !sha256.matches("[0-9a-f]{64}") || bytes < 0 || bytes > 134_217_728) throw new IllegalArgumentException();
            for (String part : path.split("/", -1)) {
                if (part.isEmpty() || part.equals(".") || part.equals("..")) throw new IllegalArgumentException();
            }
            for (int index = 0; index < path.length(); index++) {
                if (path.charAt(index) < 0x20 || path.charAt(index) == 0x7f) throw new IllegalArgumentException();
            }
        }

        /** False for null, as a file new in this generation has no counterpart. */
        boolean same(FileEntry other) {
            return other != null && path.equals(other.path) && sha256.equals(other.sha256) && bytes == other.bytes;
        }
    }
}
