/*
 * What the internet stand-in's hosts share: the base Host of the sign-in and model hosts
 * (OpenAiAuthHost, OpenAiApiHost, GeminiHost, AnthropicHost, PoeSignInHost, PoeApiHost), reading
 * a request's query, form or body, new random tokens, the PKCE S256 check, and the reading a
 * model stand-in gives back; and the hex SHA-256 the stand-ins name files and keys by. A model
 * can't be had here, so its reading is computed from the request: it names each photo it got by
 * type, size and SHA-256, and what it was asked to do.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class HostTools {
    private static final SecureRandom RANDOM = new SecureRandom();

    private HostTools() {}

    /** A host whose routes may throw: a request it cannot read gets a 400 answer, not none. */
    abstract static class Host implements HttpHandler {
        abstract void serve(HttpExchange exchange) throws Exception;

        @Override public final void handle(HttpExchange exchange) throws IOException {
            try {
                serve(exchange);
            } catch (IOException failure) {
                throw failure;
            } catch (Exception malformed) {
                malformed.printStackTrace();
                error(exchange, 400, "invalid_request", "The request is not valid.");
            }
        }
    }

    /** The decoded name=value pairs of a query string or form body; null gives none. */
    static Map<String, String> form(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at < 0) continue;
            values.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    static Map<String, String> query(HttpExchange exchange) {
        return form(exchange.getRequestURI().getRawQuery());
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    static String bearer(HttpExchange exchange) {
        String value = header(exchange, "Authorization");
        return value.startsWith("Bearer ") ? value.substring(7) : "";
    }

    static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        InternetStandIn.reply(exchange, status, "application/json", body.toString());
    }

    /** A provider-style error body: {"error":{"code","message"}}. */
    static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        InternetStandIn.reply(exchange, status, "application/json",
            "{\"error\":{\"code\":" + JSONObject.quote(code) + ",\"message\":" + JSONObject.quote(message) + "}}");
    }

    /** A new unguessable token with a readable prefix. */
    static String token(String prefix) {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String sha256(byte[] value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value));
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** PKCE S256: the challenge is the unpadded base64url SHA-256 of the verifier's ASCII bytes. */
    static boolean pkce(String verifier, String challenge) throws Exception {
        if (verifier == null || challenge == null) return false;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest).equals(challenge);
    }

    /** The parts of a request's messages: each item of every message's list under key. */
    static List<JSONObject> parts(JSONArray messages, String key) throws Exception {
        List<JSONObject> parts = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) {
            JSONArray list = messages.getJSONObject(i).getJSONArray(key);
            for (int j = 0; j < list.length(); j++) parts.add(list.getJSONObject(j));
        }
        return parts;
    }

    /** {mime, base64} of a data:<mime>;base64,<data> URL. */
    static String[] dataUrl(String url) {
        if (!url.startsWith("data:") || !url.contains(";base64,")) throw new IllegalArgumentException("not a data URL");
        return new String[] {url.substring(5, url.indexOf(';')), url.substring(url.indexOf(',') + 1)};
    }

    /**
     * The model stand-in's reading of photos given as {mime, base64} pairs, e.g. "gpt-5 read 1
     * photo: image/png 16 bytes sha-256 0a1b2c3d4e5f6071. Asked: Transcribe the recipe in these
     * photos as plain editable text".
     */
    static String reading(String model, List<String[]> images, String prompt) {
        StringBuilder text = new StringBuilder(model + " read " + images.size() + (images.size() == 1 ? " photo: " : " photos: "));
        for (int index = 0; index < images.size(); index++) {
            byte[] bytes = Base64.getDecoder().decode(images.get(index)[1]);
            if (index > 0) text.append(", ");
            text.append(images.get(index)[0]).append(' ').append(bytes.length).append(" bytes sha-256 ")
                .append(sha256(bytes), 0, 16);
        }
        String asked = prompt.trim().split("[:.\\n]", 2)[0];
        return text.append(". Asked: ").append(asked).toString();
    }
}
