/*
 * The protocol shared by the AI accounts endpoint, its ChatGPT sign-in and the Poe reader. Fault
 * carries one page-facing error map {kind, code, message, ...}; ok and Fault.body build the
 * {ok, protocolVersion: 1, ...} envelopes the page reads. images checks the photo data URLs a
 * reading may send, and modelId the ids that end up in a provider URL. For ChatGPT, Gemini and
 * Claude it builds the reading request, picks the image-capable models from a model list, takes
 * the text out of a reply (ChatGPT answers as an event stream) and maps a failed reply to a Fault
 * whose message never repeats what the provider sent. Malformed input throws
 * IllegalArgumentException, which callers report as invalid input.
 */
package com.altavan.ai;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class UserAiProtocol {
    private static final int MAX_IMAGES = 8;
    /**
     * Base64 characters across all photos of one reading: 24 MiB, which with 128 KiB of JSON
     * around them is the accounts endpoint's body cap, and which keeps every provider request
     * under the transport's 26 MiB body cap.
     */
    private static final int MAX_IMAGE_TEXT = 24 * 1024 * 1024;
    private static final String RECIPE = "Transcribe the recipe in these photos as plain editable text: the title, "
            + "the ingredients with their quantities, and the steps in order. Keep the recipe's own words and "
            + "leave out anything that is not in the photos. Reply with the recipe text only.";

    static final class Fault extends Exception {
        /**
         * Stored as an account's lastError and sent to the page, so every value is one the JSON
         * writer accepts.
         */
        final Map<String, Object> error;

        Fault(String kind, String code, String message) { this(UserAiData.map("kind", kind, "code", code, "message", message)); }

        /**
         * getMessage is the error's human text, which the sign-in flow shows as is.
         */
        Fault(Map<String, Object> error) { super(UserAiData.str(error, "message")); this.error = error; }

        /**
         * A fresh map each time, without "text", since the accounts endpoint decides by that key
         * whether a reply was a reading.
         */
        Map<String, Object> body() { return UserAiData.map("ok", false, "protocolVersion", 1, "error", error); }
    }

    /**
     * The kinds of photo the accounts endpoint reads besides recipes; a null kind means a recipe.
     */
    enum PhotoKind {
        RECEIPT("Transcribe this shopping receipt as plain text: the store, the date, each item with its "
                + "quantity and price, and the total. Leave out anything that is not in the photos. "
                + "Reply with the receipt text only."),
        PRODUCT("Transcribe the product information in these photos as plain text: the name, brand, size or "
                + "weight, ingredients and nutrition details shown. Leave out anything that is not in the "
                + "photos. Reply with the product text only.");

        private final String prompt;

        PhotoKind(String prompt) { this.prompt = prompt; }

        static PhotoKind parse(String value) throws Fault {
            if ("receipt".equals(value)) return RECEIPT;
            if ("product".equals(value)) return PRODUCT;
            throw invalid();
        }
    }

    static Map<String, Object> ok(Object... pairs) {
        Map<String, Object> result = UserAiData.map("ok", true, "protocolVersion", 1);
        result.putAll(UserAiData.map(pairs));
        return result;
    }

    static Fault cancelled() {
        return new Fault("cancelled", "request-cancelled", "The AI request was cancelled. Your photos are kept.");
    }

    static Fault invalid() {
        return new Fault("invalid-input", "invalid-request", "Altavan could not accept this AI request.");
    }

    static Fault unavailable() {
        return new Fault("unavailable", "service-unavailable",
                "The AI service is unavailable right now. Your photos are kept; try again later.");
    }

    /**
     * Takes 1 to 8 JPEG or PNG data URLs in canonical base64 whose bytes start with the declared
     * type's signature. Each becomes {url, mime, data}: the whole URL for ChatGPT and Poe, and the
     * type and base64 payload for Gemini and Claude. The decoded bytes serve only the check and
     * are wiped.
     */
    static List<Map<String, Object>> images(Object value) {
        List<Object> source = UserAiData.list(value);
        if (source.isEmpty() || source.size() > MAX_IMAGES) throw new IllegalArgumentException();
        List<Map<String, Object>> images = new ArrayList<>();
        long total = 0;
        for (Object item : source) {
            if (!(item instanceof String)) throw new IllegalArgumentException();
            String url = (String) item;
            String mime = url.startsWith("data:image/jpeg;base64,") ? "image/jpeg"
                    : url.startsWith("data:image/png;base64,") ? "image/png" : null;
            if (mime == null) throw new IllegalArgumentException();
            String data = url.substring(url.indexOf(',') + 1);
            total += data.length();
            if (total > MAX_IMAGE_TEXT) throw new IllegalArgumentException();
            byte[] bytes = UserAiData.unb64(data, false);
            try {
                // Sixteen bytes at least, so the eight-byte PNG signature is in range.
                if (bytes.length < 16) throw new IllegalArgumentException();
                boolean png = bytes[0] == (byte) 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G'
                        && bytes[4] == 0x0d && bytes[5] == 0x0a && bytes[6] == 0x1a && bytes[7] == 0x0a;
                boolean jpeg = bytes[0] == (byte) 0xff && bytes[1] == (byte) 0xd8 && bytes[2] == (byte) 0xff;
                if (!(mime.equals("image/png") ? png : jpeg)) throw new IllegalArgumentException();
            } finally { Arrays.fill(bytes, (byte) 0); }
            images.add(UserAiData.map("url", url, "mime", mime, "data", data));
        }
        return images;
    }

    /**
     * Gemini puts the id into the path /v1beta/models/<id>:generateContent, which the transport
     * allows only for these characters.
     */
    static boolean modelId(String id) { return id != null && id.matches("[A-Za-z0-9._-]{1,160}"); }

    /**
     * Keeps the models of one list page that can read photos and answer in text, as {id, label}.
     * ChatGPT and Claude list data[].id; Gemini lists models[].name as "models/<id>", and only
     * models offering generateContent are kept. Ids that modelId refuses are left out.
     */
    static List<Object> models(String provider, Map<String, Object> body) {
        boolean gemini = provider.equals("gemini");
        List<Object> models = new ArrayList<>();
        for (Object item : UserAiData.list(body.get(gemini ? "models" : "data"))) {
            Map<String, Object> model = UserAiData.object(item);
            String id = UserAiData.str(model, gemini ? "name" : "id");
            String label = UserAiData.str(model, gemini ? "displayName" : "display_name");
            boolean reads;
            if (gemini) {
                Object methods = model.get("supportedGenerationMethods");
                // Gemini models read images; speech, embedding, image-making and live models do
                // not answer a photo with text.
                reads = id.startsWith("models/gemini-") && methods instanceof List
                        && ((List<?>) methods).contains("generateContent")
                        && !id.matches(".*(tts|embedding|image|live|audio).*");
                id = id.substring(id.indexOf('/') + 1);
            } else if (provider.equals("claude")) {
                // Every listed Claude model from the third generation on reads images.
                reads = id.startsWith("claude-") && !id.startsWith("claude-2") && !id.startsWith("claude-instant");
            } else {
                // The OpenAI list mixes in speech, search, image and embedding models; these
                // families take image input on /v1/responses.
                reads = id.matches("(gpt-4o|gpt-4\\.1|gpt-5|o3|o4-mini)([-.].*)?")
                        && !id.matches(".*(audio|realtime|transcribe|tts|search|image).*");
            }
            if (reads && modelId(id)) models.add(UserAiData.map("id", id, "label", label.isEmpty() ? id : label));
        }
        return models;
    }

    /**
     * Builds the reading request: the photos first, then the prompt for the kind. ChatGPT's body
     * asks for a stream because the request is sent with Accept: text/event-stream, and store
     * false keeps the household's photos out of OpenAI's stored responses.
     */
    static Map<String, Object> request(String provider, String model, List<Map<String, Object>> images, PhotoKind kind) {
        String prompt = kind == null ? RECIPE : kind.prompt;
        List<Object> parts = new ArrayList<>();
        if (provider.equals("chatgpt")) {
            for (Map<String, Object> image : images) parts.add(UserAiData.map("type", "input_image", "image_url", image.get("url")));
            parts.add(UserAiData.map("type", "input_text", "text", prompt));
            return UserAiData.map("model", model, "input", Collections.singletonList(UserAiData.map("role", "user", "content", parts)),
                    "stream", true, "store", false);
        }
        if (provider.equals("gemini")) {
            for (Map<String, Object> image : images)
                parts.add(UserAiData.map("inline_data", UserAiData.map("mime_type", image.get("mime"), "data", image.get("data"))));
            parts.add(UserAiData.map("text", prompt));
            return UserAiData.map("contents", Collections.singletonList(UserAiData.map("role", "user", "parts", parts)));
        }
        for (Map<String, Object> image : images)
            parts.add(UserAiData.map("type", "image", "source",
                    UserAiData.map("type", "base64", "media_type", image.get("mime"), "data", image.get("data"))));
        parts.add(UserAiData.map("type", "text", "text", prompt));
        // Claude requires a token budget; 4096 leaves room for a long recipe.
        return UserAiData.map("model", model, "max_tokens", 4096,
                "messages", Collections.singletonList(UserAiData.map("role", "user", "content", parts)));
    }

    /**
     * Returns {text, modelId} from a reading reply. A non-200 reply becomes failure(). Only an
     * answer the provider marks as finished counts: a cut-off answer is a limit fault, and a
     * refused, blocked, truncated or blank one gives no text.
     */
    static Map<String, Object> reading(String provider, UserAiTransport.Reply reply) throws Exception {
        if (reply.status != 200) throw failure(provider, reply);
        StringBuilder text = new StringBuilder();
        Object model;
        String end;
        if (provider.equals("chatgpt")) {
            Map<String, Object> response = streamed(reply.bytes);
            model = response.get("model");
            end = UserAiData.str(response, "status").equals("completed") ? "stop" : "";
            for (Object item : UserAiData.list(response.get("output"))) {
                Map<String, Object> output = UserAiData.object(item);
                if (!"message".equals(output.get("type"))) continue;
                for (Object part : UserAiData.list(output.get("content")))
                    if ("output_text".equals(UserAiData.object(part).get("type"))) text.append(UserAiData.str(UserAiData.object(part), "text"));
            }
        } else if (provider.equals("gemini")) {
            Map<String, Object> body = reply.json();
            model = body.get("modelVersion");
            // A prompt Gemini blocks comes back without candidates.
            List<Object> candidates = body.get("candidates") instanceof List ? UserAiData.list(body.get("candidates")) : Collections.emptyList();
            Map<String, Object> candidate = candidates.isEmpty() ? UserAiData.map() : UserAiData.object(candidates.get(0));
            end = UserAiData.str(candidate, "finishReason").equals("STOP") ? "stop"
                    : UserAiData.str(candidate, "finishReason").equals("MAX_TOKENS") ? "limit" : "";
            if (candidate.get("content") instanceof Map && UserAiData.object(candidate.get("content")).get("parts") instanceof List)
                for (Object item : UserAiData.list(UserAiData.object(candidate.get("content")).get("parts"))) {
                    Map<String, Object> part = UserAiData.object(item);
                    // Thinking models can return their reasoning as parts marked thought.
                    if (!Boolean.TRUE.equals(part.get("thought"))) text.append(UserAiData.str(part, "text"));
                }
        } else {
            Map<String, Object> body = reply.json();
            model = body.get("model");
            String stop = UserAiData.str(body, "stop_reason");
            end = stop.equals("end_turn") || stop.equals("stop_sequence") ? "stop" : stop.equals("max_tokens") ? "limit" : "";
            for (Object item : UserAiData.list(body.get("content")))
                if ("text".equals(UserAiData.object(item).get("type"))) text.append(UserAiData.str(UserAiData.object(item), "text"));
        }
        if (end.equals("limit")) throw limited();
        String result = text.toString().trim();
        if (!end.equals("stop") || result.isEmpty()) throw new Fault("unavailable", "empty-response",
                "The AI service returned no complete editable text. Your photos are kept.");
        return UserAiData.map("text", result, "modelId", model instanceof String ? model : null);
    }

    /**
     * Reads the Responses event stream: each event is the JSON of its data lines, ended by a blank
     * line. The final response object arrives in response.completed; a stream that ends without it
     * was cut off. The bytes are decoded strictly, like any other reply.
     */
    private static Map<String, Object> streamed(byte[] stream) throws Exception {
        String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(stream)).toString();
        StringBuilder data = new StringBuilder();
        // The appended blank line dispatches a last event that is missing its own.
        for (String line : (text + "\n\n").split("\r\n|\r|\n", -1)) {
            if (line.startsWith("data:")) {
                if (data.length() > 0) data.append('\n');
                data.append(line, line.startsWith("data: ") ? 6 : 5, line.length());
                continue;
            }
            if (!line.isEmpty() || data.length() == 0) continue;
            Map<String, Object> event = UserAiData.parse(data.toString().getBytes(StandardCharsets.UTF_8), stream.length);
            data.setLength(0);
            String type = UserAiData.str(event, "type");
            if (type.equals("response.completed")) return UserAiData.object(event.get("response"));
            if (type.equals("response.incomplete")) {
                Object details = UserAiData.object(event.get("response")).get("incomplete_details");
                if (details instanceof Map && "max_output_tokens".equals(UserAiData.object(details).get("reason"))) throw limited();
                break;
            }
            if (type.equals("response.failed") || type.equals("error")) break;
        }
        throw new Fault("unavailable", "empty-response", "The AI service returned no complete editable text. Your photos are kept.");
    }

    private static Fault limited() {
        return new Fault("limit", "response-limit",
                "The AI service reached its response limit. Try fewer or more closely cropped photos.");
    }

    /**
     * Maps a failed reply to a Fault carrying the provider and status. 401, 403 and an OAuth
     * invalid_grant mean the account's sign-in or key no longer works, which disconnects it;
     * 402 and OpenAI's insufficient_quota are billing; 429 is a rate limit, other 4xx a refused
     * request and the rest unavailability. Waiting hints from Retry-After and, on a Claude limit,
     * the later of the request and token reset times are kept as epoch milliseconds.
     */
    static Fault failure(String provider, UserAiTransport.Reply reply) {
        String name = provider.equals("chatgpt") ? "ChatGPT" : provider.equals("gemini") ? "Gemini" : "Claude";
        String reason = "";
        try {
            Object error = reply.json().get("error");
            reason = error instanceof String ? (String) error : error instanceof Map ? UserAiData.str(UserAiData.object(error), "code") : "";
        } catch (Exception notJson) { }
        int status = reply.status;
        Map<String, Object> error;
        if (status == 401 || status == 403 || reason.equals("invalid_grant"))
            error = UserAiData.map("kind", "authentication", "code", "provider-sign-in",
                    "message", name + " did not accept this connection. Connect the account again.");
        else if (status == 402 || reason.equals("insufficient_quota"))
            error = UserAiData.map("kind", "billing", "code", "provider-billing",
                    "message", name + " needs available credit or plan usage for this account.");
        else if (status == 429)
            error = UserAiData.map("kind", "limit", "code", "provider-limit",
                    "message", name + " is limiting requests. Your photos are kept; try again later.");
        else if (status >= 400 && status < 500)
            error = UserAiData.map("kind", "invalid-input", "code", "provider-rejected",
                    "message", name + " did not accept this request.");
        else
            error = UserAiData.map("kind", "unavailable", "code", "provider-unavailable",
                    "message", name + " is unavailable right now. Your photos are kept; try again later.");
        error.put("provider", provider);
        error.put("httpStatus", status);
        String retry = reply.headers.get("retry-after");
        if (retry != null) {
            try {
                error.put("retryAt", retry.matches("[0-9]{1,9}") ? System.currentTimeMillis() + Long.parseLong(retry) * 1000
                        : ZonedDateTime.parse(retry, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli());
            } catch (RuntimeException unreadable) { }
        }
        if (status == 429) {
            for (String kind : Arrays.asList("requests", "tokens")) {
                String reset = reply.headers.get("anthropic-ratelimit-" + kind + "-reset");
                if (reset == null) continue;
                try {
                    long resetAt = OffsetDateTime.parse(reset).toInstant().toEpochMilli();
                    if (resetAt > UserAiData.number(error, "resetAt", 0)) { error.put("resetAt", resetAt); error.put("resetKind", kind); }
                } catch (RuntimeException unreadable) { }
            }
        }
        return new Fault(error);
    }

    private UserAiProtocol() { }
}
