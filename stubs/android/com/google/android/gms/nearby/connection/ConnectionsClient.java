// Stand-in for Google Nearby Connections (not served; a radio device): an in-process medium.
package com.google.android.gms.nearby.connection;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/**
 * One client is one device on a shared in-process "radio". Clients that advertise and discover
 * the same service id find each other; a connection request reaches the advertiser's lifecycle
 * callback; after both sides accept, payloads go to the peer's {@link PayloadCallback} (a stream
 * payload hands the sender's InputStream to the peer). Callbacks run on the main looper, as the
 * real library delivers them.
 */
public final class ConnectionsClient {
    private static final int STATUS_ERROR = 13;
    private static final int STATUS_ALREADY_ADVERTISING = 8001;
    private static final int STATUS_ALREADY_DISCOVERING = 8002;
    private static final int STATUS_ALREADY_CONNECTED_TO_ENDPOINT = 8003;
    private static final int STATUS_CONNECTION_REJECTED = 8004;
    private static final int STATUS_NOT_CONNECTED_TO_ENDPOINT = 8005;
    private static final int STATUS_ENDPOINT_UNKNOWN = 8011;

    private static final Object LOCK = new Object();
    private static final Map<String, ConnectionsClient> ADVERTISERS = new LinkedHashMap<>();
    private static final Set<ConnectionsClient> DISCOVERERS = new LinkedHashSet<>();
    private static int lastId;

    private final String endpointId;
    private String name;
    private String advertisedService;
    private ConnectionLifecycleCallback advertiseLifecycle;
    private String discoveredService;
    private EndpointDiscoveryCallback discovery;
    private final Map<String, End> ends = new HashMap<>();

    /** This client's side of a connection, pending or established. */
    private static final class End {
        final ConnectionsClient owner;
        final ConnectionLifecycleCallback lifecycle;
        PayloadCallback payloads; // set once this side accepts
        End remote;
        boolean connected;

        End(ConnectionsClient owner, ConnectionLifecycleCallback lifecycle) {
            this.owner = owner;
            this.lifecycle = lifecycle;
        }
    }

    /**
     * Ids come from a process-wide counter, so the first client is "0001" and the second "0002";
     * the real Nearby service generates endpoint ids itself rather than numbering clients in
     * order.
     */
    public ConnectionsClient() {
        synchronized (LOCK) {
            endpointId = String.format(Locale.ROOT, "%04d", ++lastId);
        }
    }

    /**
     * The options are ignored, so matching depends only on the service id; in Nearby Connections
     * the advertiser and the discoverer must also use the same Strategy to find each other.
     */
    public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback,
                                       AdvertisingOptions options) {
        synchronized (LOCK) {
            if (advertisedService != null) return fail(STATUS_ALREADY_ADVERTISING);
            this.name = name;
            advertisedService = serviceId;
            advertiseLifecycle = callback;
            ADVERTISERS.put(endpointId, this);
            for (ConnectionsClient d : DISCOVERERS) {
                if (d != this && serviceId.equals(d.discoveredService)) d.found(this);
            }
            return ok();
        }
    }

    /**
     * As in startAdvertising, the options and their strategy are ignored here.
     */
    public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        synchronized (LOCK) {
            if (discoveredService != null) return fail(STATUS_ALREADY_DISCOVERING);
            discoveredService = serviceId;
            discovery = callback;
            DISCOVERERS.add(this);
            for (ConnectionsClient a : ADVERTISERS.values()) {
                if (a != this && serviceId.equals(a.advertisedService)) found(a);
            }
            return ok();
        }
    }

    public void stopAdvertising() {
        synchronized (LOCK) {
            if (advertisedService == null) return;
            ADVERTISERS.remove(endpointId);
            for (ConnectionsClient d : DISCOVERERS) {
                if (d != this && advertisedService.equals(d.discoveredService)) {
                    EndpointDiscoveryCallback cb = d.discovery;
                    post(() -> cb.onEndpointLost(endpointId));
                }
            }
            advertisedService = null;
            advertiseLifecycle = null;
        }
    }

    public void stopDiscovery() {
        synchronized (LOCK) {
            DISCOVERERS.remove(this);
            discoveredService = null;
            discovery = null;
        }
    }

    /** Stops advertising and discovery and drops every connection, pending or established. */
    public void stopAllEndpoints() {
        synchronized (LOCK) {
            stopAdvertising();
            stopDiscovery();
            for (String id : new ArrayList<>(ends.keySet())) disconnectFromEndpoint(id);
        }
    }

    /** Both sides then get onConnectionInitiated: this one through {@code callback}, the advertiser through its own. */
    public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
        synchronized (LOCK) {
            ConnectionsClient peer = ADVERTISERS.get(endpointId);
            if (peer == null || peer == this) return fail(STATUS_ENDPOINT_UNKNOWN);
            End existing = ends.get(endpointId);
            if (existing != null) return fail(existing.connected ? STATUS_ALREADY_CONNECTED_TO_ENDPOINT : STATUS_ERROR);
            End mine = new End(this, callback);
            End theirs = new End(peer, peer.advertiseLifecycle);
            mine.remote = theirs;
            theirs.remote = mine;
            ends.put(endpointId, mine);
            peer.ends.put(this.endpointId, theirs);
            // both sides are shown the same short code, so their users can compare screens
            String digits = String.format(Locale.ROOT, "%04d", ThreadLocalRandom.current().nextInt(10000));
            ConnectionInfo aboutPeer = new ConnectionInfo(peer.name, digits);
            ConnectionInfo aboutMe = new ConnectionInfo(name, digits);
            post(() -> mine.lifecycle.onConnectionInitiated(endpointId, aboutPeer));
            post(() -> theirs.lifecycle.onConnectionInitiated(this.endpointId, aboutMe));
            return ok();
        }
    }

    /** Once both sides have accepted, both get onConnectionResult with a success status. */
    public Task<Void> acceptConnection(String endpointId, PayloadCallback callback) {
        synchronized (LOCK) {
            End e = ends.get(endpointId);
            if (e == null) return fail(STATUS_ENDPOINT_UNKNOWN);
            if (e.connected) return fail(STATUS_ALREADY_CONNECTED_TO_ENDPOINT);
            e.payloads = callback;
            if (e.remote.payloads != null) {
                e.connected = true;
                e.remote.connected = true;
                result(e, Status.RESULT_SUCCESS);
                result(e.remote, Status.RESULT_SUCCESS);
            }
            return ok();
        }
    }

    public Task<Void> rejectConnection(String endpointId) {
        synchronized (LOCK) {
            End e = ends.get(endpointId);
            if (e == null) return fail(STATUS_ENDPOINT_UNKNOWN);
            if (e.connected) return fail(STATUS_ALREADY_CONNECTED_TO_ENDPOINT);
            unlink(e);
            result(e, new Status(STATUS_CONNECTION_REJECTED));
            result(e.remote, new Status(STATUS_CONNECTION_REJECTED));
            return ok();
        }
    }

    /** The peer gets onDisconnected (or, for a pending request, a failed onConnectionResult); this side gets nothing. */
    public void disconnectFromEndpoint(String endpointId) {
        synchronized (LOCK) {
            End e = ends.get(endpointId);
            if (e == null) return;
            unlink(e);
            End r = e.remote;
            if (e.connected) {
                post(() -> r.lifecycle.onDisconnected(this.endpointId));
            } else {
                result(r, new Status(STATUS_ERROR));
            }
        }
    }

    public Task<Void> sendPayload(String endpointId, Payload payload) {
        synchronized (LOCK) {
            End e = ends.get(endpointId);
            if (e == null || !e.connected) return fail(STATUS_NOT_CONNECTED_TO_ENDPOINT);
            PayloadCallback peer = e.remote.payloads;
            Payload received = payload.copyForPeer();
            post(() -> peer.onPayloadReceived(this.endpointId, received));
            return ok();
        }
    }

    // ── internals (called with LOCK held) ─────────────────────────────────

    private void found(ConnectionsClient advertiser) {
        EndpointDiscoveryCallback cb = discovery;
        String id = advertiser.endpointId;
        DiscoveredEndpointInfo info = new DiscoveredEndpointInfo(advertiser.name);
        post(() -> cb.onEndpointFound(id, info));
    }

    private static void unlink(End e) {
        e.owner.ends.remove(e.remote.owner.endpointId);
        e.remote.owner.ends.remove(e.owner.endpointId);
    }

    /** Tells {@code side} the outcome of its connection with the other side. */
    private static void result(End side, Status status) {
        String peerId = side.remote.owner.endpointId;
        ConnectionResolution resolution = new ConnectionResolution(status);
        post(() -> side.lifecycle.onConnectionResult(peerId, resolution));
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Every Task returned by this stub is already complete when the method returns, while the real
     * client's tasks complete only after the Nearby service answers.
     */
    private static Task<Void> ok() {
        return Tasks.forResult(null);
    }

    private static Task<Void> fail(int statusCode) {
        return Tasks.forException(new ApiException(new Status(statusCode)));
    }
}
