/*
 * Stand-in for the Google Drive API v3 at www.googleapis.com, served by InternetStandIn: the
 * routes DriveReaderProtocol calls, with each account's files kept in memory. The Bearer token
 * must be one PlayServicesStandIn issued, and it names the account. about gives the account's
 * permissionId and the import formats; a multipart upload asking for a Google Doc converts a JPEG
 * or PNG photo and keeps its name and appProperties; get, export as text/plain and delete follow,
 * and a deleted file is 404. Google reads a photo's text by OCR, which can't be had here: the text
 * of a photo is the text its bytes carry (JPEG comments, PNG tEXt chunks), so a photo without any
 * gives an empty document, as a photo without writing does. Replies keep the fields asked for.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleDriveHost implements HttpHandler {
    static final String DOC = "application/vnd.google-apps.document";
    /** The photo types converted to Google Docs here, as the app sends them. */
    private static final List<String> IMPORTS = List.of("image/jpeg", "image/png");
    private static final String DEFAULT_FIELDS = "kind,id,name,mimeType";

    /** account -> file id -> the file's metadata. */
    private final Map<String, Map<String, JSONObject>> accounts = new HashMap<>();
    /** file id -> the text of the Google Doc. */
    private final Map<String, String> texts = new HashMap<>();

    @Override public void handle(HttpExchange exchange) throws IOException {
        String account = PlayServicesStandIn.account(HostTools.bearer(exchange));
        if (account == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\"");
            error(exchange, 401, "Request had invalid authentication credentials.");
            return;
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = HostTools.query(exchange);
        synchronized (accounts) {
            Map<String, JSONObject> files = accounts.computeIfAbsent(account, a -> new HashMap<>());
            try {
                if (method.equals("GET") && path.equals("/drive/v3/about")) {
                    // importFormats here maps only the two photo types to Google Docs; Drive's
                    // about lists many more source formats.
                    JSONObject formats = new JSONObject();
                    for (String type : IMPORTS) formats.put(type, new JSONArray().put(DOC));
                    JSONObject about = new JSONObject().put("kind", "drive#about")
                        .put("user", new JSONObject().put("kind", "drive#user").put("emailAddress", account)
                            .put("permissionId", permissionId(account)).put("me", true))
                        .put("importFormats", formats);
                    json(exchange, 200, select(about, query.get("fields")));
                } else if (method.equals("POST") && path.equals("/upload/drive/v3/files")) {
                    create(exchange, account, files, query);
                } else if (path.startsWith("/drive/v3/files/")) {
                    String[] rest = path.substring(16).split("/", -1);
                    JSONObject file = files.get(rest[0]);
                    if (file == null || rest.length > 2 || (rest.length == 2 && !rest[1].equals("export"))) {
                        error(exchange, 404, "File not found: " + rest[0] + ".");
                    } else if (rest.length == 2 && method.equals("GET")) {
                        // Only text/plain export is served here, and any other mimeType gets 400;
                        // Drive also exports Google Docs as PDF, HTML, Word and other types.
                        if (!"text/plain".equals(query.get("mimeType"))) error(exchange, 400, "The requested conversion is not supported.");
                        else InternetStandIn.reply(exchange, 200, "text/plain", texts.get(rest[0]));
                    } else if (method.equals("GET")) {
                        json(exchange, 200, select(file, query.getOrDefault("fields", DEFAULT_FIELDS)));
                    } else if (method.equals("DELETE")) {
                        files.remove(rest[0]);
                        texts.remove(rest[0]);
                        InternetStandIn.reply(exchange, 204, null, new byte[0]);
                    } else {
                        error(exchange, 405, "Method not allowed.");
                    }
                } else {
                    // Any other route, such as listing files, answers 404 here, and PATCH on a
                    // file gets 405, while Drive v3 serves files.list and files.update.
                    error(exchange, 404, "Not Found");
                }
            } catch (IllegalArgumentException | JSONException bad) {
                error(exchange, 400, "Bad Request: " + bad.getMessage());
            }
        }
    }

    /** A multipart upload: the first part is the metadata, the second the photo. */
    private void create(HttpExchange exchange, String account, Map<String, JSONObject> files, Map<String, String> query)
            throws IOException, JSONException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        // Only uploadType=multipart is taken here; Drive also accepts media and resumable uploads.
        if (!"multipart".equals(query.get("uploadType")) || !type.startsWith("multipart/related; boundary="))
            throw new IllegalArgumentException("a multipart/related upload is required");
        // Read as ISO-8859-1, one character per byte, so the photo's bytes come back unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf('=') + 1);
        List<String> parts = new ArrayList<>();
        for (int at = body.indexOf(boundary), next; at >= 0 && (next = body.indexOf(boundary, at + 1)) >= 0; at = next)
            parts.add(body.substring(at + boundary.length() + 2, next - 2));
        if (parts.size() != 2) throw new IllegalArgumentException("two parts are required");
        JSONObject metadata = new JSONObject(new String(content(parts.get(0)), StandardCharsets.UTF_8));
        String media = header(parts.get(1), "content-type");
        // Drive stores files of any type and converts many kinds, but this stub keeps only JPEG or
        // PNG photos converted to Google Docs and answers 400 for the rest.
        if (!DOC.equals(metadata.optString("mimeType")) || !IMPORTS.contains(media))
            throw new IllegalArgumentException("only JPEG and PNG photos converted to Google Docs are kept here");
        JSONObject properties = metadata.optJSONObject("appProperties");
        JSONObject file = new JSONObject().put("kind", "drive#file").put("id", HostTools.token(""))
            .put("name", metadata.optString("name", "Untitled")).put("mimeType", DOC)
            .put("appProperties", properties != null ? properties : new JSONObject())
            .put("ownedByMe", true).put("trashed", false)
            .put("owners", new JSONArray().put(new JSONObject().put("kind", "drive#user").put("emailAddress", account)
                .put("permissionId", permissionId(account)).put("me", true)));
        files.put(file.getString("id"), file);
        texts.put(file.getString("id"), photoText(content(parts.get(1))));
        json(exchange, 200, select(file, query.getOrDefault("fields", DEFAULT_FIELDS)));
    }

    /** The text a JPEG (COM segments) or PNG (tEXt chunks) carries, one line each. */
    static String photoText(byte[] photo) {
        StringBuilder text = new StringBuilder();
        if (photo.length > 4 && (photo[0] & 0xff) == 0xff && (photo[1] & 0xff) == 0xd8) {
            int at = 2;
            while (at + 4 <= photo.length && (photo[at] & 0xff) == 0xff && (photo[at + 1] & 0xff) != 0xda) {
                int length = ((photo[at + 2] & 0xff) << 8) | (photo[at + 3] & 0xff);
                if (length < 2 || at + 2 + length > photo.length) break;
                if ((photo[at + 1] & 0xff) == 0xfe)
                    text.append(new String(photo, at + 4, length - 2, StandardCharsets.UTF_8)).append('\n');
                at += 2 + length;
            }
        } else if (photo.length > 8 && (photo[0] & 0xff) == 0x89 && photo[1] == 'P') {
            int at = 8;
            while (at + 12 <= photo.length) {
                int length = ((photo[at] & 0xff) << 24) | ((photo[at + 1] & 0xff) << 16) | ((photo[at + 2] & 0xff) << 8) | (photo[at + 3] & 0xff);
                if (length < 0 || at + 12 + length > photo.length) break;
                if (new String(photo, at + 4, 4, StandardCharsets.ISO_8859_1).equals("tEXt")) {
                    String chunk = new String(photo, at + 8, length, StandardCharsets.ISO_8859_1);
                    text.append(chunk.substring(chunk.indexOf('\0') + 1)).append('\n');
                }
                at += 12 + length;
            }
        }
        return text.toString();
    }

    /** The fields a request names, as Drive's fields parameter: "a,b(c,d)"; a sub-selection may be left out. */
    static JSONObject select(JSONObject value, String fields) throws JSONException {
        if (fields == null) throw new IllegalArgumentException("The 'fields' parameter is required for this method.");
        JSONObject out = new JSONObject();
        int depth = 0, start = 0;
        for (int i = 0; i <= fields.length(); i++) {
            char c = i < fields.length() ? fields.charAt(i) : ',';
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) {
                String field = fields.substring(start, i).trim();
                start = i + 1;
                int open = field.indexOf('(');
                String name = open < 0 ? field : field.substring(0, open);
                String sub = open < 0 ? null : field.substring(open + 1, field.length() - 1);
                Object item = value.opt(name);
                if (item instanceof JSONObject) out.put(name, sub == null ? item : select((JSONObject) item, sub));
                else if (item instanceof JSONArray && sub != null) {
                    JSONArray list = new JSONArray();
                    for (int j = 0; j < ((JSONArray) item).length(); j++) list.put(select(((JSONArray) item).getJSONObject(j), sub));
                    out.put(name, list);
                } else if (item != null) out.put(name, item);
            }
        }
        return out;
    }

    static String permissionId(String account) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(account.getBytes(StandardCharsets.UTF_8));
            return new java.math.BigInteger(1, Arrays.copyOf(hash, 8)).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String header(String part, String name) {
        for (String line : part.substring(0, Math.max(0, part.indexOf("\r\n\r\n"))).split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) return line.substring(colon + 1).trim();
        }
        return "";
    }

    private static byte[] content(String part) {
        int end = part.indexOf("\r\n\r\n");
        if (end < 0) throw new IllegalArgumentException("a part without headers");
        return part.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void json(HttpExchange exchange, int status, JSONObject value) throws IOException {
        InternetStandIn.reply(exchange, status, "application/json; charset=UTF-8", value.toString());
    }

    /**
     * Error bodies here carry only code and message; Drive's also include an errors array.
     */
    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        InternetStandIn.reply(exchange, status, "application/json; charset=UTF-8",
            "{\"error\":{\"code\":" + status + ",\"message\":" + JSONObject.quote(message) + "}}");
    }
}
