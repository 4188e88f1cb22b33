/*
 * Stand-in for poe.com, the Poe sign-in page PoeReader opens in the browser. A sign-in service is
 * not rebuilt here: this plain stand-in takes the user as signed in and agreeing, and for the one
 * registered client (the id the kitchen's /poe-reader-client.json names) redirects the browser
 * straight back to the app's loopback redirect with a one-time code. PoeApiHost's token route
 * redeems the code through redeem().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

final class PoeSignInHost extends HostTools.Host {
    /** What one consent granted, kept under its code until the token route redeems it. */
    private record Grant(String redirect, String challenge) {}

    private final String client;
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();

    /** Registers the client id that the given client file ({"clientId": ...}) names. */
    PoeSignInHost(Path clientFile) throws Exception {
        client = new JSONObject(Files.readString(clientFile)).getString("clientId");
    }

    /** Whether this code was issued to this client and redirect for this PKCE verifier; a code redeems once. */
    boolean redeem(String code, String clientId, String redirect, String verifier) throws Exception {
        Grant grant = code == null ? null : codes.remove(code);
        return grant != null && client.equals(clientId) && grant.redirect().equals(redirect)
            && HostTools.pkce(verifier, grant.challenge());
    }

    @Override void serve(HttpExchange exchange) throws Exception {
        if (!(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()).equals("GET /oauth/authorize")) {
            InternetStandIn.reply(exchange, 404, "text/plain", "Not found.");
            return;
        }
        Map<String, String> query = HostTools.query(exchange);
        String redirect = query.getOrDefault("redirect_uri", "");
        if (!client.equals(query.get("client_id")) || !redirect.matches("http://(localhost|127\\.0\\.0\\.1):[0-9]{1,5}/auth/callback")
                || !"code".equals(query.get("response_type")) || !"apikey:create".equals(query.get("scope"))
                || !"S256".equals(query.get("code_challenge_method")) || !query.containsKey("code_challenge")
                || !query.containsKey("state")) {
            InternetStandIn.reply(exchange, 400, "text/plain", "This Poe sign-in request is not valid.");
            return;
        }
        String code = HostTools.token("poe_code_");
        codes.put(code, new Grant(redirect, query.get("code_challenge")));
        exchange.getResponseHeaders().set("Location", redirect + "?code=" + code + "&state="
            + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8));
        InternetStandIn.reply(exchange, 302, null, new byte[0]);
    }
}
