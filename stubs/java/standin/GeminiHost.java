/*
 * Stand-in for generativelanguage.googleapis.com, the Gemini API host UserAiAccounts calls with
 * an API key. A model can't be had here, so this plain stand-in takes keys of the Gemini form
 * (AIza and 35 more characters) in x-goog-api-key, lists models page by page as pageSize and
 * pageToken ask (readers among others the app must leave out), and answers generateContent with a
 * text computed from the request: each inline photo's type, size and SHA-256 and what the prompt
 * asked (HostTools.reading).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class GeminiHost extends HostTools.Host {
    /** Model id and its generation methods. */
    private static final String[][] MODELS = {
        {"gemini-2.5-flash", "generateContent countTokens"}, {"gemini-2.5-pro", "generateContent countTokens"},
        {"gemini-2.5-flash-preview-tts", "generateContent"}, {"text-embedding-004", "embedContent"}};

    @Override void serve(HttpExchange exchange) throws Exception {
        if (!HostTools.header(exchange, "x-goog-api-key").matches("AIza[0-9A-Za-z_-]{35}")) {
            HostTools.json(exchange, 400, new JSONObject().put("error", new JSONObject().put("code", 400)
                .put("message", "API key not valid. Please pass a valid API key.").put("status", "INVALID_ARGUMENT")));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("GET") && path.equals("/v1beta/models")) {
            list(exchange, HostTools.query(exchange));
        } else if (exchange.getRequestMethod().equals("POST") && path.matches("/v1beta/models/[^/]+:generateContent")) {
            generate(exchange, path.substring("/v1beta/models/".length(), path.indexOf(':')), new JSONObject(HostTools.body(exchange)));
        } else {
            HostTools.error(exchange, 404, "NOT_FOUND", "No such route.");
        }
    }

    private void list(HttpExchange exchange, Map<String, String> query) throws Exception {
        int size = Integer.parseInt(query.getOrDefault("pageSize", "50"));
        int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        JSONArray models = new JSONArray();
        for (int index = from; index < Math.min(MODELS.length, from + size); index++) {
            models.put(new JSONObject().put("name", "models/" + MODELS[index][0]).put("displayName", MODELS[index][0])
                .put("supportedGenerationMethods", new JSONArray(List.of(MODELS[index][1].split(" ")))));
        }
        JSONObject page = new JSONObject().put("models", models);
        if (from + size < MODELS.length) page.put("nextPageToken", String.valueOf(from + size));
        HostTools.json(exchange, 200, page);
    }

    private void generate(HttpExchange exchange, String model, JSONObject request) throws Exception {
        boolean known = false;
        for (String[] entry : MODELS) known |= entry[0].equals(model) && entry[1].contains("generateContent");
        if (!known) {
            HostTools.error(exchange, 404, "NOT_FOUND", "No such model.");
            return;
        }
        List<String[]> images = new ArrayList<>();
        StringBuilder prompt = new StringBuilder();
        for (JSONObject part : HostTools.parts(request.getJSONArray("contents"), "parts")) {
            JSONObject inline = part.optJSONObject("inline_data");
            if (inline != null) images.add(new String[] {inline.getString("mime_type"), inline.getString("data")});
            prompt.append(part.optString("text"));
        }
        JSONObject content = new JSONObject().put("role", "model")
            .put("parts", new JSONArray().put(new JSONObject().put("text", HostTools.reading(model, images, prompt.toString()))));
        HostTools.json(exchange, 200, new JSONObject().put("modelVersion", model)
            .put("candidates", new JSONArray().put(new JSONObject().put("content", content).put("finishReason", "STOP"))));
    }
}
