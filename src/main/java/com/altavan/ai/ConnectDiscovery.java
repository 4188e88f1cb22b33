/*
 * Browses the local network through Android NSD for the _altavan-ai._tcp DNS-SD service and
 * hands each valid, unexpired connection offer to an Observer as a Candidate. start() registers a
 * single discovery listener. Each found service is cached and resolved through SharedNsdResolver,
 * and its TXT attributes are validated before the Observer is called. refresh() replays the cached
 * services through that same listener. close() cancels resolves, stops discovery and clears all
 * state for good. The maps and sets are guarded by this instance's monitor, while resolution,
 * validation and observer calls run outside it.
 */
package com.altavan.ai;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ConnectDiscovery implements AutoCloseable {
    /**
     * Called with no lock held, from whatever thread delivers the NSD resolve callback.
     */
    interface Observer { void found(Candidate candidate); }
    private final NsdManager manager;
    private final Observer observer;
    /**
     * Maps each offer key to its expiry in epoch millis; expired entries are pruned whenever an
     * offer is checked, and at most 16 live keys are held.
     */
    private final Map<String, Long> seen = new LinkedHashMap<>();
    /**
     * Names with a resolve in flight; at most 4 at once, and a name already here is not resolved
     * again until its callback removes it.
     */
    private final Set<String> resolving = new HashSet<>();
    /**
     * Latest info per service name, replayed by refresh(); new names stop being added at 16, but
     * existing names are always updated.
     */
    private final Map<String, NsdServiceInfo> services = new LinkedHashMap<>();
    private NsdManager.DiscoveryListener listener;
    /**
     * Volatile so the resolve predicate lambda can read it without taking the lock.
     */
    private volatile boolean closed;
    ConnectDiscovery(Context context, Observer observer) {
        // May be null, in which case start() never registers a listener.
        manager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        this.observer = observer;
    }
    static final class Candidate {
        final String address, serverId, pin, name, sessionId; final long expiresAt; final boolean startRequested;
        /**
         * Defaults startRequested to false.
         */
        Candidate(String address, String serverId, String pin, String name, String sessionId, long expiresAt) {
            this(address, serverId, pin, name, sessionId, expiresAt, false);
        }
        Candidate(String address, String serverId, String pin, String name, String sessionId, long expiresAt, boolean startRequested) {
            this.address = address; this.serverId = serverId; this.pin = pin;
            this.name = name; this.sessionId = sessionId; this.expiresAt = expiresAt;
            this.startRequested = startRequested;
        }
    }
    /**
     * Uses every host address on API 34 and later and the single getHost() before that; keeps
     * private IPv4 strings only, in order, without duplicates and at most 16, so the result may be
     * empty.
     */
    static List<String> ipv4Hosts(NsdServiceInfo service) {
        List<String> hosts = new ArrayList<>();
        List<InetAddress> candidates = Build.VERSION.SDK_INT >= 34
                ? service.getHostAddresses()
                : (service.getHost() == null ? Collections.<InetAddress>emptyList() : Collections.singletonList(service.getHost()));
        for (InetAddress address : candidates) {
            String host = address.getHostAddress();
            if (LanIdentity.privateIpv4(host) && !hosts.contains(host) && hosts.size() < 16) hosts.add(host);
        }
        return hosts;
    }
    synchronized void start() {
        // Repeated calls are no-ops while a listener is active, and closed is never reset, so
        // nothing restarts after close().
        if (closed || listener != null || manager == null) return;
        listener = new NsdManager.DiscoveryListener() {
            // A failed start closes the whole instance, so later start() calls return early.
            @Override public void onStartDiscoveryFailed(String serviceType, int error) { close(); }
            @Override public void onStopDiscoveryFailed(String serviceType, int error) { }
            @Override public void onDiscoveryStarted(String serviceType) { }
            @Override public void onDiscoveryStopped(String serviceType) { }
            @Override public void onServiceLost(NsdServiceInfo service) {
                // Only drops the cached entry; an in-flight resolve and any seen offer keys
                // remain.
                synchronized (ConnectDiscovery.this) { services.remove(service.getServiceName()); }
            }
            @Override public void onServiceFound(NsdServiceInfo service) {
                synchronized (ConnectDiscovery.this) {
                    // The type check strips one trailing dot and ignores case; resolving.add comes
                    // last, so a name is marked only when every other check has passed.
                    if (closed || resolving.size() >= 4
                            || !service.getServiceType().replaceAll("\\.$", "")
                                    .equalsIgnoreCase("_altavan-ai._tcp") || !resolving.add(service.getServiceName())) return;
                    if (services.size() < 16 || services.containsKey(service.getServiceName())) {
                        services.put(service.getServiceName(), service);
                    }
                }
                try {
                // This instance is the key that close() later passes to SharedNsdResolver.cancel.
                SharedNsdResolver.resolve(manager, ConnectDiscovery.this, service, () -> !closed, new NsdManager.ResolveListener() {
                    @Override public void onResolveFailed(NsdServiceInfo info, int error) {
                        synchronized (ConnectDiscovery.this) {
                            // Frees the slot so a later find of the same name can try again.
                            resolving.remove(service.getServiceName());
                        }
                    }
                    @Override public void onServiceResolved(NsdServiceInfo info) {
                        synchronized (ConnectDiscovery.this) {
                            // The slot is freed before validation, so a rejected offer does not
                            // block another resolve of that name.
                            resolving.remove(service.getServiceName());
                            if (closed) return;
                        }
                        try {
                        // Only the fixed port is accepted, and the first private IPv4 host becomes
                        // the candidate address.
                        if (info.getPort() != LanConfiguration.PORT) return;
                        List<String> hosts = ipv4Hosts(info);
                        if (hosts.isEmpty()) return;
                        String address = hosts.get(0);
                        Map<String, byte[]> attributes = info.getAttributes();
                        // text() gives null for absent or oversized values and throws on malformed
                        // UTF-8; the catch below turns any exception into a silently dropped
                        // offer.
                        String version = text(attributes, "connectVersion"), serverId = text(attributes, "serverId"),
                                pin = text(attributes, "pin"), name = text(attributes, "friendlyName"),
                                sessionId = text(attributes, "sessionId"), expiry = text(attributes, "expiresAt");
                        // Limiting expiry to 16 digits keeps Long.parseLong below Long.MAX_VALUE,
                        // which has 19 digits.
                        if (!"2".equals(version) || !LanIdentity.privateIpv4(address)
                                || !LanIdentity.uuid(serverId) || !ConnectCrypto.validHash(pin)
                                || !LanIdentity.uuid(sessionId) || expiry == null || !expiry.matches("[0-9]{1,16}")) return;
                        ConnectCrypto.canonicalName(name);
                        long current = System.currentTimeMillis(), expiresAt = Long.parseLong(expiry);
                        // With current at 1,000,000 an expiry from 1,000,001 to 1,180,000 passes;
                        // past or further-ahead times are dropped.
                        if (expiresAt <= current || expiresAt > current + 180000L) return;
                        String requestMarker = text(attributes, "startRequested");
                        // A missing marker means false, and any value other than "true" rejects
                        // the whole offer.
                        if (requestMarker != null && !requestMarker.equals("true")) return;
                        boolean startRequested = "true".equals(requestMarker);
                        // Including the flag makes a start request for the same session a separate
                        // key from the plain advertisement.
                        String offerKey = serverId+":"+pin+":"+sessionId+":"+startRequested;
                        synchronized (ConnectDiscovery.this) {
                            Iterator<Map.Entry<String, Long>> iterator =
                                    seen.entrySet().iterator();
                            while (iterator.hasNext()) if (iterator.next().getValue() <= current) iterator.remove();
                            // A new key is refused when 16 are live; a repeated plain offer is
                            // reported only once until it expires, while start requests are
                            // re-reported every time. put() also refreshes the stored expiry.
                            if (closed || (!seen.containsKey(offerKey) && seen.size() >= 16)
                                    || (seen.containsKey(offerKey) && !startRequested)) return;
                            seen.put(offerKey, expiresAt);
                        }
                        observer.found(new Candidate(address, serverId, pin, name, sessionId, expiresAt, startRequested));
                        } catch (Exception ignored) { }
                    }
                });
                } catch (RuntimeException ignored) {
                    // If resolve throws synchronously, the slot is released here because no
                    // callback will arrive.
                    synchronized (ConnectDiscovery.this) { resolving.remove(service.getServiceName()); }
                }
            }
        };
        // If registration throws, listener is reset to null so start() can be called again.
        try { manager.discoverServices("_altavan-ai._tcp.", NsdManager.PROTOCOL_DNS_SD, listener); }
        catch (RuntimeException ignored) { listener = null; }
    }

    // Re-deliver services NSD already knows about.
    void refresh() {
        // The snapshot is taken under the lock and replayed outside it, because onServiceFound
        // takes the lock itself; the replay passes the same filters, so seen suppresses plain
        // offers that were already reported.
        List<NsdServiceInfo> known;
        NsdManager.DiscoveryListener current;
        synchronized (this) {
            if (closed || listener == null) return;
            known = new ArrayList<>(services.values());
            current = listener;
        }
        for (NsdServiceInfo service : known) current.onServiceFound(service);
    }
    /**
     * Returns null for missing values or values over 320 bytes; strict decoding throws on
     * malformed bytes instead of substituting replacement characters.
     */
    private static String text(Map<String, byte[]> map, String key) throws CharacterCodingException {
        byte[] bytes = map.get(key);
        if (bytes == null || bytes.length > 320) return null;
        return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
    }
    @Override public void close() {
        // Cancellation runs before state is cleared, and any callback that still arrives sees
        // closed and returns.
        SharedNsdResolver.cancel(this);
        NsdManager.DiscoveryListener active;
        synchronized (this) {
            closed = true; active = listener; listener = null;
            resolving.clear(); seen.clear(); services.clear();
        }
        // Discovery is stopped outside the lock, and failures are ignored because the instance is
        // already closed.
        if (active != null) try { manager.stopServiceDiscovery(active); } catch (RuntimeException ignored) { }
    }
}
