/*
 * Stand-in for api.poe.com, which PoeReader calls. A model can't be had here, so this plain
 * stand-in redeems the codes PoeSignInHost issued for API keys (each valid a week), lists a small
 * catalog in which gemma-4-31b costs nothing and another model does, and answers a chat completion
 * for a key it issued with a text computed from the request: each photo's type, size and SHA-256
 * and what the prompt asked (HostTools.reading).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes each request on its method and path. The token route trades a code that PoeSignInHost
 * accepts for a new key held in keys, which is never removed once added. The models route lists
 * CATALOG with one price in every pricing field. The chat route answers only a key from keys and a
 * model in CATALOG.
 */
final class PoeApiHost extends HostTools.Host {
    private static final long KEY_LIFETIME = 7L * 24 * 60 * 60;
    /** Model id and its price per token, image and request, in points. */
    private static final String[][] CATALOG = {{"gemma-4-31b", "0.00"}, {"gpt-5", "0.25"}};

    private final PoeSignInHost signIn;
    private final Set<String> keys = ConcurrentHashMap.newKeySet();

    PoeApiHost(PoeSignInHost signIn) {
        this.signIn = signIn;
    }

    @Override void serve(HttpExchange exchange) throws Exception {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        switch (route) {
            case "POST /token" -> {
                Map<String, String> form = HostTools.form(HostTools.body(exchange));
                if (!"authorization_code".equals(form.get("grant_type"))
                        || !signIn.redeem(form.get("code"), form.get("client_id"), form.get("redirect_uri"), form.get("code_verifier"))) {
                    HostTools.error(exchange, 400, "invalid_grant", "The code is not valid.");
                    return;
                }
                String key = HostTools.token("poe-key-");
                keys.add(key);
                HostTools.json(exchange, 200, new JSONObject().put("api_key", key).put("api_key_expires_in", KEY_LIFETIME));
            }
            case "GET /v1/models" -> {
                JSONArray data = new JSONArray();
                for (String[] model : CATALOG) {
                    JSONObject pricing = new JSONObject().put("prompt", model[1]).put("completion", model[1])
                        .put("image", model[1]).put("request", model[1])
                        .put("input_cache_read", JSONObject.NULL).put("input_cache_write", JSONObject.NULL);
                    data.put(new JSONObject().put("id", model[0]).put("object", "model").put("pricing", pricing)
                        .put("architecture", new JSONObject().put("input_modalities", new JSONArray(List.of("text", "image")))
                            .put("output_modalities", new JSONArray(List.of("text"))))
                        .put("supported_endpoints", new JSONArray(List.of("/v1/chat/completions"))));
                }
                HostTools.json(exchange, 200, new JSONObject().put("object", "list").put("data", data));
            }
            case "POST /v1/chat/completions" -> complete(exchange);
            default -> HostTools.error(exchange, 404, "not_found", "No such route.");
        }
    }

    private void complete(HttpExchange exchange) throws Exception {
        if (!keys.contains(HostTools.bearer(exchange))) {
            HostTools.error(exchange, 401, "authentication_error", "Invalid API key.");
            return;
        }
        JSONObject request = new JSONObject(HostTools.body(exchange));
        String model = request.optString("model");
        boolean listed = false;
        for (String[] entry : CATALOG) listed |= entry[0].equals(model);
        if (!listed) {
            HostTools.error(exchange, 404, "model_not_found", "No such model.");
            return;
        }
        List<String[]> images = new ArrayList<>();
        StringBuilder prompt = new StringBuilder();
        for (JSONObject part : HostTools.parts(request.getJSONArray("messages"), "content")) {
            if (part.optString("type").equals("image_url")) images.add(HostTools.dataUrl(part.getJSONObject("image_url").getString("url")));
            if (part.optString("type").equals("text")) prompt.append(part.getString("text"));
        }
        JSONObject message = new JSONObject().put("role", "assistant").put("content", HostTools.reading(model, images, prompt.toString()));
        HostTools.json(exchange, 200, new JSONObject().put("id", HostTools.token("chatcmpl-")).put("object", "chat.completion")
            .put("model", model).put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", message)
                .put("finish_reason", "stop"))));
    }
}
