/*
 * The project's content-signing step, standing in for the release pipeline that signs kitchen
 * builds. It signs a kitchen folder as the envelope NativeContentManifest reads, with the
 * project's own P-256 key pair: the private key stays in stubs/content-signing-key.json, the
 * public key ships as src/main/assets/content-update-public-key.json.
 *
 *   key                                            makes a new key pair (both files)
 *   baseline <kitchen> <buildId> <revision> <out>  signs the bundled baseline
 *   update <kitchen> <buildId> <revision> <releaseVersion> <baseline envelope> <out>
 *                                                  signs an update built against that baseline
 *   publish <kitchen> <buildId> <revision> <releaseVersion> <baseline envelope> <data folder>
 *                                                  signs such an update and gives it to the
 *                                                  content feed stand-in (ContentFeedHost) whose
 *                                                  data folder that is (target/standins/internet)
 *
 * Kitchen files map to pages by name: index.html is "/", a/b.html is "/a/b", any other file is
 * served under its own path.
 */
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ContentSigner {
    static final Path PRIVATE_KEY = Path.of("stubs/content-signing-key.json");
    static final Path PUBLIC_KEY = Path.of("src/main/assets/content-update-public-key.json");

    public static void main(String[] args) throws Exception {
        switch (args.length == 0 ? "" : args[0]) {
            case "key": key(); break;
            case "baseline":
                Files.write(Path.of(args[4]), sign(Path.of(args[1]), args[2], Long.parseLong(args[3]), null, null));
                break;
            case "update":
                Files.write(Path.of(args[6]), sign(Path.of(args[1]), args[2], Long.parseLong(args[3]), args[4],
                    Files.readAllBytes(Path.of(args[5]))));
                break;
            case "publish":
                publish(Path.of(args[1]), sign(Path.of(args[1]), args[2], Long.parseLong(args[3]), args[4],
                    Files.readAllBytes(Path.of(args[5]))), Path.of(args[6]));
                break;
            default: throw new IllegalArgumentException("Use: key | baseline ... | update ... | publish ...");
        }
    }

    static void key() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        Files.writeString(PRIVATE_KEY, new JSONObject().put("privateKey", encode(pair.getPrivate().getEncoded())) + "\n");
        Files.writeString(PUBLIC_KEY, new JSONObject().put("publicKey", encode(pair.getPublic().getEncoded())).toString());
    }

    /** Signs the kitchen folder; base is null for the baseline, else the baseline's envelope. */
    public static byte[] sign(Path kitchen, String buildId, long revision, String releaseVersion, byte[] base)
            throws Exception {
        JSONArray files = new JSONArray();
        JSONObject entries = new JSONObject();
        for (Path file : files(kitchen)) {
            String path = kitchen.relativize(file).toString().replace(File.separatorChar, '/');
            byte[] bytes = Files.readAllBytes(file);
            String sha256 = HostTools.sha256(bytes);
            files.put(new JSONObject().put("path", path).put("sha256", sha256).put("bytes", bytes.length));
            String url = path.equals("index.html") ? "/" : "/" + (path.endsWith(".html") ? path.substring(0, path.length() - 5) : path);
            entries.put(url, new JSONObject().put("asset", path).put("mimeType", mime(path))
                .put("sha256", sha256).put("bytes", bytes.length));
        }
        JSONObject payload = new JSONObject().put("buildId", buildId).put("revision", revision).put("files", files)
            .put("kitchenManifest", new JSONObject().put("schemaVersion", 1).put("buildId", buildId)
                .put("release", new JSONObject().put("buildId", buildId)).put("entries", entries));
        if (releaseVersion != null) payload.put("releaseVersion", releaseVersion);
        if (base != null) {
            byte[] basePayload = Base64.getUrlDecoder().decode(new JSONObject(new String(base, StandardCharsets.UTF_8)).getString("payload"));
            payload.put("baseBuildId", new JSONObject(new String(basePayload, StandardCharsets.UTF_8)).getString("buildId"))
                .put("baseManifestHash", HostTools.sha256(basePayload));
        }
        byte[] signed = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(privateKey());
        signer.update(signed);
        return new JSONObject().put("payload", encode(signed)).put("signature", encode(signer.sign()))
            .toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Gives a signed update to the feed stand-in: every kitchen file as content/objects/<sha256>,
     * then the envelope as content/latest.json, moved into place whole so no reader sees half of it.
     */
    public static void publish(Path kitchen, byte[] envelope, Path data) throws Exception {
        Path objects = Files.createDirectories(data.resolve("content").resolve("objects"));
        for (Path file : files(kitchen)) {
            byte[] bytes = Files.readAllBytes(file);
            Files.write(objects.resolve(HostTools.sha256(bytes)), bytes);
        }
        Path latest = Files.write(data.resolve("content").resolve("latest.json.new"), envelope);
        Files.move(latest, data.resolve("content").resolve("latest.json"),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Takes back everything published, so the feed answers 404 again. */
    public static void unpublish(Path data) throws Exception {
        if (!Files.exists(data.resolve("content"))) return;
        try (Stream<Path> walk = Files.walk(data.resolve("content"))) {
            for (Path path : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(path);
        }
    }

    /** A copy of the kitchen folder in a new temporary folder with one file's text changed. */
    public static Path edited(Path kitchen, String name, UnaryOperator<String> change) throws Exception {
        Path copy = Files.createTempDirectory("kitchen");
        for (Path file : files(kitchen)) {
            Path target = copy.resolve(kitchen.relativize(file).toString());
            Files.createDirectories(target.getParent());
            Files.copy(file, target);
        }
        Files.writeString(copy.resolve(name), change.apply(Files.readString(copy.resolve(name))));
        return copy;
    }

    static List<Path> files(Path kitchen) throws Exception {
        try (Stream<Path> walk = Files.walk(kitchen)) {
            return walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    static PrivateKey privateKey() throws Exception {
        JSONObject value = new JSONObject(Files.readString(PRIVATE_KEY));
        return KeyFactory.getInstance("EC").generatePrivate(
            new PKCS8EncodedKeySpec(Base64.getUrlDecoder().decode(value.getString("privateKey"))));
    }

    static String mime(String path) {
        if (path.endsWith(".html")) return "text/html; charset=utf-8";
        if (path.endsWith(".js")) return "text/javascript; charset=utf-8";
        if (path.endsWith(".css")) return "text/css; charset=utf-8";
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    static String encode(byte[] value) { return Base64.getUrlEncoder().withoutPadding().encodeToString(value); }
}
