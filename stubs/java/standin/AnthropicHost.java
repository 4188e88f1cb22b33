/*
 * Stand-in for api.anthropic.com, the Claude API host UserAiAccounts calls with an API key. A
 * model can't be had here, so this plain stand-in takes keys of the Claude form (sk-ant- and at
 * least 16 more characters) in x-api-key with anthropic-version 2023-06-01, lists models page by
 * page as limit and after_id ask, and answers a Messages request with a text computed from the
 * request: each photo's type, size and SHA-256 and what the prompt asked (HostTools.reading).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class AnthropicHost extends HostTools.Host {
    private static final List<String> MODELS = List.of("claude-sonnet-4-5", "claude-haiku-4-5", "claude-2.1");

    @Override void serve(HttpExchange exchange) throws Exception {
        if (!HostTools.header(exchange, "x-api-key").matches("sk-ant-[A-Za-z0-9_-]{16,}")) {
            anthropicError(exchange, 401, "authentication_error", "invalid x-api-key");
            return;
        }
        if (!HostTools.header(exchange, "anthropic-version").equals("2023-06-01")) {
            anthropicError(exchange, 400, "invalid_request_error", "anthropic-version header is required");
            return;
        }
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        if (route.equals("GET /v1/models")) {
            list(exchange, HostTools.query(exchange));
        } else if (route.equals("POST /v1/messages")) {
            message(exchange, new JSONObject(HostTools.body(exchange)));
        } else {
            anthropicError(exchange, 404, "not_found_error", "No such route.");
        }
    }

    private void list(HttpExchange exchange, Map<String, String> query) throws Exception {
        int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
        int from = MODELS.indexOf(query.getOrDefault("after_id", "")) + 1;
        int to = Math.min(MODELS.size(), from + limit);
        JSONArray data = new JSONArray();
        for (String id : MODELS.subList(from, to)) data.put(new JSONObject().put("id", id).put("type", "model").put("display_name", id));
        HostTools.json(exchange, 200, new JSONObject().put("data", data).put("has_more", to < MODELS.size())
            .put("first_id", from < to ? MODELS.get(from) : JSONObject.NULL).put("last_id", from < to ? MODELS.get(to - 1) : JSONObject.NULL));
    }

    private void message(HttpExchange exchange, JSONObject request) throws Exception {
        String model = request.optString("model");
        if (!MODELS.contains(model) || request.optInt("max_tokens") <= 0) {
            anthropicError(exchange, 400, "invalid_request_error", "The request is not valid.");
            return;
        }
        List<String[]> images = new ArrayList<>();
        StringBuilder prompt = new StringBuilder();
        for (JSONObject part : HostTools.parts(request.getJSONArray("messages"), "content")) {
            if (part.optString("type").equals("image")) {
                JSONObject source = part.getJSONObject("source");
                images.add(new String[] {source.getString("media_type"), source.getString("data")});
            }
            if (part.optString("type").equals("text")) prompt.append(part.getString("text"));
        }
        HostTools.json(exchange, 200, new JSONObject().put("id", HostTools.token("msg_")).put("type", "message")
            .put("role", "assistant").put("model", model).put("stop_reason", "end_turn").put("content", new JSONArray()
                .put(new JSONObject().put("type", "text").put("text", HostTools.reading(model, images, prompt.toString())))));
    }

    private static void anthropicError(HttpExchange exchange, int status, String type, String message) throws Exception {
        HostTools.json(exchange, status, new JSONObject().put("type", "error")
            .put("error", new JSONObject().put("type", type).put("message", message)));
    }
}
