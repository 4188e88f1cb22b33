/*
 * Stand-in for auth.openai.com, the ChatGPT sign-in service that UserAiOAuth and UserAiAccounts
 * call. A sign-in service is not rebuilt here: this plain stand-in lets the flow run. Its
 * authorize page takes the user as signed in and agreeing (login_hint names the user, else
 * cook@home.example) and redirects the browser straight back to the app's loopback redirect with
 * a one-time code, registering a new client for the dynamic client id. The token route checks the
 * code, client, redirect and PKCE verifier, and answers with access and refresh tokens and an
 * RS256 ID token signed with a key made at start, which the JWKS route publishes; refresh tokens
 * rotate, and revoke forgets one. OpenAiApiHost asks accepted() about access tokens.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class OpenAiAuthHost extends HostTools.Host {
    private static final String ISSUER = "https://auth.openai.com";
    private static final String DYNAMIC_CLIENT = "dynamic_agent_client";
    private static final long LIFETIME = 3600;

    /** What one sign-in granted, kept under its code and then under its refresh token. */
    private record Grant(String client, String subject, String email, String redirect, String challenge,
            String nonce, String scope) {}

    private final KeyPair key;
    private final String kid = HostTools.token("key-");
    /** Registered client id to the subject it was registered for. */
    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

    OpenAiAuthHost() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        key = generator.generateKeyPair();
    }

    /** Whether api.openai.com should take this bearer token. */
    boolean accepted(String accessToken) {
        return accessTokens.contains(accessToken);
    }

    @Override void serve(HttpExchange exchange) throws Exception {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        switch (route) {
            case "GET /.well-known/openid-configuration" -> HostTools.json(exchange, 200, new JSONObject()
                .put("issuer", ISSUER)
                .put("authorization_endpoint", ISSUER + "/api/accounts/authorize")
                .put("token_endpoint", ISSUER + "/api/accounts/oauth/token")
                .put("jwks_uri", ISSUER + "/.well-known/jwks.json")
                .put("revocation_endpoint", ISSUER + "/api/accounts/oauth/revoke"));
            case "GET /.well-known/jwks.json" -> {
                RSAPublicKey rsa = (RSAPublicKey) key.getPublic();
                HostTools.json(exchange, 200, new JSONObject().put("keys", new JSONArray().put(new JSONObject()
                    .put("kid", kid).put("kty", "RSA").put("use", "sig").put("alg", "RS256")
                    .put("n", unsigned(rsa.getModulus())).put("e", unsigned(rsa.getPublicExponent())))));
            }
            case "GET /api/accounts/authorize" -> authorize(exchange, HostTools.query(exchange));
            case "POST /api/accounts/oauth/token" -> token(exchange, HostTools.form(HostTools.body(exchange)));
            case "POST /api/accounts/oauth/revoke" -> {
                Map<String, String> form = HostTools.form(HostTools.body(exchange));
                Grant grant = refreshTokens.get(form.getOrDefault("token", ""));
                if (grant != null && grant.client().equals(form.get("client_id"))) refreshTokens.remove(form.get("token"));
                HostTools.json(exchange, 200, new JSONObject());
            }
            default -> HostTools.error(exchange, 404, "not_found", "No such route.");
        }
    }

    /** The browser's visit: signs the user in and sends the browser back to the app with a code. */
    private void authorize(HttpExchange exchange, Map<String, String> query) throws Exception {
        String redirect = query.getOrDefault("redirect_uri", "");
        String client = query.getOrDefault("client_id", "");
        if (!redirect.matches("http://127\\.0\\.0\\.1:[0-9]{1,5}/auth/callback") || !"code".equals(query.get("response_type"))
                || !"S256".equals(query.get("code_challenge_method")) || !query.containsKey("code_challenge")
                || !query.containsKey("state") || !query.containsKey("nonce")
                || !"https://api.openai.com/v1".equals(query.get("resource"))
                || !client.equals(DYNAMIC_CLIENT) && !clients.containsKey(client)) {
            InternetStandIn.reply(exchange, 400, "text/plain", "This sign-in request is not valid.");
            return;
        }
        String email = query.getOrDefault("login_hint", "cook@home.example");
        String subject = "user-" + HostTools.sha256(email.getBytes(StandardCharsets.UTF_8)).substring(0, 24);
        if (client.equals(DYNAMIC_CLIENT)) {
            // A new agent registration: the service assigns the app its own client id.
            client = HostTools.token("client_");
            clients.put(client, subject);
        } else {
            subject = clients.get(client);
        }
        String code = HostTools.token("code_");
        codes.put(code, new Grant(client, subject, email, redirect, query.get("code_challenge"), query.get("nonce"),
            query.getOrDefault("scope", "")));
        exchange.getResponseHeaders().set("Location", redirect + "?code=" + code + "&state="
            + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8) + "&client_id=" + client);
        InternetStandIn.reply(exchange, 302, null, new byte[0]);
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws Exception {
        Grant grant;
        if ("authorization_code".equals(form.get("grant_type"))) {
            grant = codes.remove(form.getOrDefault("code", ""));
            if (grant == null || !grant.client().equals(form.get("client_id")) || !grant.redirect().equals(form.get("redirect_uri"))
                    || !HostTools.pkce(form.get("code_verifier"), grant.challenge())) {
                HostTools.error(exchange, 400, "invalid_grant", "The code is not valid.");
                return;
            }
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            grant = refreshTokens.remove(form.getOrDefault("refresh_token", ""));
            if (grant == null || !grant.client().equals(form.get("client_id"))) {
                HostTools.error(exchange, 400, "invalid_grant", "The refresh token is not valid.");
                return;
            }
        } else {
            HostTools.error(exchange, 400, "unsupported_grant_type", "Unsupported grant type.");
            return;
        }
        String access = HostTools.token("at_"), refresh = HostTools.token("rt_");
        accessTokens.add(access);
        refreshTokens.put(refresh, grant);
        HostTools.json(exchange, 200, new JSONObject().put("access_token", access).put("refresh_token", refresh)
            .put("token_type", "Bearer").put("expires_in", LIFETIME).put("scope", grant.scope())
            .put("id_token", idToken(grant)));
    }

    private String idToken(Grant grant) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject().put("iss", ISSUER).put("aud", grant.client()).put("sub", grant.subject())
            .put("email", grant.email()).put("nonce", grant.nonce()).put("iat", now).put("exp", now + LIFETIME);
        String signed = b64(new JSONObject().put("alg", "RS256").put("typ", "JWT").put("kid", kid).toString()
            .getBytes(StandardCharsets.UTF_8)) + "." + b64(claims.toString().getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key.getPrivate());
        signature.update(signed.getBytes(StandardCharsets.US_ASCII));
        return signed + "." + b64(signature.sign());
    }

    private static String b64(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /** JWK form of a positive integer: big-endian bytes without a leading zero byte. */
    private static String unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes.length > 1 && bytes[0] == 0 ? b64(java.util.Arrays.copyOfRange(bytes, 1, bytes.length)) : b64(bytes);
    }
}
