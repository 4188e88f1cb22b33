/*
 * Stand-in for Google Play services on the phone, a sign-in service that is not rebuilt here:
 * Robolectric shadows that report Play services available and give the app an
 * AuthorizationClient for the phone's one Google account. authorize grants exactly the scopes
 * asked for, without a consent screen, with an access token that the Drive stand-in
 * (GoogleDriveHost) accepts; clearToken has nothing cached to drop. A run sets decline to have
 * Google decline instead. Tokens are made and checked here with a key both stand-ins share, as
 * Google's sign-in and its APIs share theirs.
 */
package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.ClearTokenRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.RevokeAccessRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class PlayServicesStandIn {
    /** The Google account signed in on the phone. */
    public static final String ACCOUNT = "cook@example.com";
    private static final byte[] KEY = "altavan stand-in google access tokens".getBytes(StandardCharsets.UTF_8);

    /** Set by a run to have Google decline the authorizations that follow, until it clears it. */
    public static volatile boolean decline;

    private PlayServicesStandIn() {}

    /** A new access token for the account: "ya29.standin.<account>.<nonce>.<mac>". */
    static String token(String account) {
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        String body = Base64.getUrlEncoder().withoutPadding().encodeToString(account.getBytes(StandardCharsets.UTF_8))
            + "." + HexFormat.of().formatHex(nonce);
        return "ya29.standin." + body + "." + mac(body);
    }

    /** The account a token was issued to, or null for a token not issued here. */
    static String account(String token) {
        if (token == null || !token.startsWith("ya29.standin.")) return null;
        String[] parts = token.substring(13).split("\\.");
        if (parts.length != 3) return null;
        String body = parts[0] + "." + parts[1];
        if (!MessageDigest.isEqual(mac(body).getBytes(StandardCharsets.US_ASCII), parts[2].getBytes(StandardCharsets.US_ASCII)))
            return null;
        return new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8);
    }

    private static String mac(String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Implements(GoogleApiAvailabilityLight.class)
    public static class Availability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }
    }

    @Implements(Identity.class)
    public static class Identities {
        @Implementation
        protected static AuthorizationClient getAuthorizationClient(Activity activity) { return new Client(); }
    }

    /** The authorization client for the phone's account. */
    static final class Client implements AuthorizationClient {
        @Override public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
            if (decline) return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
            List<String> scopes = request.getRequestedScopes().stream().map(Scope::getScopeUri).collect(Collectors.toList());
            return Tasks.forResult(new AuthorizationResult(null, token(ACCOUNT), null, scopes, null, null));
        }

        @Override public Task<Void> clearToken(ClearTokenRequest request) { return Tasks.forResult(null); }

        @Override public AuthorizationResult getAuthorizationResultFromIntent(Intent intent) throws ApiException {
            // No consent screen is ever shown, so no result comes back through an intent.
            throw new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR));
        }

        @Override public Task<Void> revokeAccess(RevokeAccessRequest request) { throw new UnsupportedOperationException(); }

        @SuppressWarnings({"rawtypes", "unchecked"})
        @Override public ApiKey getApiKey() { throw new UnsupportedOperationException(); }
    }
}
