/*
 * Stand-in for api.openai.com, the model host UserAiAccounts calls for a signed-in ChatGPT
 * account. A model can't be had here, so this plain stand-in takes only access tokens that
 * OpenAiAuthHost issued, lists a few models (image readers among others the app must leave out),
 * and answers a Responses request as an event stream whose text is computed from the request: it
 * names each photo's type, size and SHA-256 and what the prompt asked (HostTools.reading).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class OpenAiApiHost extends HostTools.Host {
    private static final List<String> MODELS = List.of("gpt-5", "gpt-4.1-mini", "gpt-4o-mini-tts", "text-embedding-3-small");

    private final OpenAiAuthHost auth;

    OpenAiApiHost(OpenAiAuthHost auth) {
        this.auth = auth;
    }

    @Override void serve(HttpExchange exchange) throws Exception {
        if (!auth.accepted(HostTools.bearer(exchange))) {
            HostTools.error(exchange, 401, "invalid_api_key", "Incorrect access token provided.");
            return;
        }
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        if (route.equals("GET /v1/models")) {
            JSONArray data = new JSONArray();
            for (String id : MODELS) data.put(new JSONObject().put("id", id).put("object", "model").put("owned_by", "openai"));
            HostTools.json(exchange, 200, new JSONObject().put("object", "list").put("data", data));
        } else if (route.equals("POST /v1/responses")) {
            respond(exchange, new JSONObject(HostTools.body(exchange)));
        } else {
            HostTools.error(exchange, 404, "not_found", "No such route.");
        }
    }

    private void respond(HttpExchange exchange, JSONObject request) throws Exception {
        String model = request.optString("model");
        if (!MODELS.contains(model) || !request.optBoolean("stream")
                || !HostTools.header(exchange, "Accept").contains("text/event-stream")) {
            HostTools.error(exchange, 400, "invalid_request_error", "The request is not valid.");
            return;
        }
        List<String[]> images = new ArrayList<>();
        StringBuilder prompt = new StringBuilder();
        for (JSONObject part : HostTools.parts(request.getJSONArray("input"), "content")) {
            if (part.optString("type").equals("input_image")) images.add(HostTools.dataUrl(part.getString("image_url")));
            if (part.optString("type").equals("input_text")) prompt.append(part.getString("text"));
        }
        String text = HostTools.reading(model, images, prompt.toString());
        String id = HostTools.token("resp_");
        JSONObject message = new JSONObject().put("type", "message").put("role", "assistant").put("content",
            new JSONArray().put(new JSONObject().put("type", "output_text").put("text", text)));
        JSONObject response = new JSONObject().put("id", id).put("model", model).put("status", "completed")
            .put("output", new JSONArray().put(message));
        String stream = event(new JSONObject().put("type", "response.created")
                .put("response", new JSONObject().put("id", id).put("model", model).put("status", "in_progress")))
            + event(new JSONObject().put("type", "response.output_text.delta").put("delta", text))
            + event(new JSONObject().put("type", "response.completed").put("response", response));
        InternetStandIn.reply(exchange, 200, "text/event-stream", stream);
    }

    private static String event(JSONObject data) throws Exception {
        return "event: " + data.getString("type") + "\ndata: " + data + "\n\n";
    }
}
