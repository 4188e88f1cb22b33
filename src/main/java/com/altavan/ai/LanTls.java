/*
 * Prepares HTTPS connections to the paired Windows desktop at https://<address>:33553<path>.
 * The desktop's certificate is self-signed and names no LAN address, so the pin is its only
 * identity: the lowercase hex SHA-256 of the server certificate's DER SubjectPublicKeyInfo (the
 * hash ConnectClientIdentity takes of the phone's own key), compared in constant time. No CA is
 * trusted, the host name check accepts exactly the pinned key, redirects are not followed and no
 * cache or proxy is used. The phone presents its client certificate only where one is given: an
 * explicit ConnectClientIdentity, or ConnectClientIdentity.expected for a saved configuration
 * with clientKeyFingerprint. open does not connect and adds no token: callers set the method,
 * timeouts, streaming mode and X-Altavan-Lan-Token first. Addresses are the private IPv4 strings
 * that LanConfiguration and ConnectMessages have already checked.
 */
package com.altavan.ai;

import java.net.Proxy;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

final class LanTls {
    /** Pairing: no phone identity exists yet. */
    static HttpsURLConnection open(String address, String pin, String path) throws Exception {
        return open(address, pin, path, null);
    }

    /** A saved or pending pairing; only the connectionVersion 2 layout has a client key. */
    static HttpsURLConnection open(String address, LanConfiguration configuration, String path) throws Exception {
        return open(address, configuration.pin, path, configuration.clientKeyFingerprint == null
                ? null : ConnectClientIdentity.expected(configuration.clientKeyFingerprint));
    }

    static HttpsURLConnection open(String address, String pin, String path, ConnectClientIdentity identity) throws Exception {
        // An empty key manager array offers no client certificate; null would mean the default.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(identity == null ? new KeyManager[0] : new KeyManager[] { identity },
                new TrustManager[] { new Pinned(pin) }, null);
        // The desktop is on the home network, which a configured proxy could not reach.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                "https://" + address + ":" + LanConfiguration.PORT + path).openConnection(Proxy.NO_PROXY);
        connection.setSSLSocketFactory(context.getSocketFactory());
        connection.setHostnameVerifier((host, session) -> {
            try {
                return pinned(pin, session.getPeerCertificates());
            } catch (SSLPeerUnverifiedException unverified) {
                return false;
            }
        });
        // The proxy rewrites or refuses a desktop Location itself.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        // Pairing and relays set no connect timeout of their own, so an address that never
        // answers would otherwise hold them for the system's connect timeout; callers may
        // override it.
        connection.setConnectTimeout(5_000);
        return connection;
    }

    private static boolean pinned(String pin, Certificate[] chain) {
        return chain != null && chain.length > 0
                && ConnectCrypto.equal(pin, ConnectCrypto.hash(chain[0].getPublicKey().getEncoded()));
    }

    /** Trusts a server chain only when its leaf carries the pinned key. */
    private static final class Pinned implements X509TrustManager {
        private final String pin;

        Pinned(String pin) { this.pin = pin; }

        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (!pinned(pin, chain)) throw new CertificateException("The Windows computer's certificate does not match its connection code.");
        }
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("The phone does not accept connections.");
        }
        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }
}
