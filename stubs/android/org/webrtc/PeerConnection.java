// Stand-in for org.webrtc (WebRTC): a peer connection that writes SDP offers/answers and loopback ICE candidates
// as text, runs the signalling state machine and reports it from a worker thread; two connections in one JVM whose
// descriptions match (by ICE ufrag) are paired so their data channels reach each other. No audio or video.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {
    public enum SdpSemantics { UNIFIED_PLAN }

    /**
     * WebRTC's enum also has FAILED and CLOSED, which neither exist nor get reported here.
     * SignalingState and IceConnectionState likewise lack WebRTC's CLOSED, and IceConnectionState
     * also lacks FAILED.
     */
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {
        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) { this.urls = urls; }

            public Builder setUsername(String username) { this.username = username; return this; }

            public Builder setPassword(String password) { this.password = password; return this; }

            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }

        final List<String> urls;
        final String username;
        final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) { return new Builder(urls); }
    }

    public static class RTCConfiguration {
        /**
         * These servers are never read. No STUN or TURN server is contacted, so no
         * server-reflexive or relay candidates appear, unlike in WebRTC.
         */
        final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onConnectionChange(PeerConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        void onTrack(RtpTransceiver transceiver);
    }

    // ---- machinery: one worker thread (like WebRTC's signalling thread) runs every callback ----

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webrtc-signaling");
        t.setDaemon(true);
        return t;
    });
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Connections by the ICE ufrag of their local description, so a peer in this JVM can be found. */
    private static final Map<String, PeerConnection> REGISTRY = new ConcurrentHashMap<>();

    static void post(Runnable task) {
        WORKER.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        });
    }

    private final Observer observer;
    private final String ufrag = token(8);
    private final String pwd = token(24);
    private final String fingerprint;
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private final List<MediaStreamTrack> tracks = new CopyOnWriteArrayList<>();
    final List<DataChannel> channels = new CopyOnWriteArrayList<>();
    volatile boolean disposed;
    private volatile SessionDescription local;
    private volatile SessionDescription remote;
    private volatile List<String[]> remoteLines = Collections.emptyList();
    // Touched on the worker thread only.
    private int version = 1;
    private SignalingState signaling = SignalingState.STABLE;
    private final Set<String> gathered = new HashSet<>();
    private final Map<String, MediaStreamTrack> remoteTracks = new HashMap<>();
    private boolean remoteCandidate;
    private boolean connected;
    private PeerConnection peer;

    PeerConnection(Observer observer) {
        this.observer = observer;
        StringBuilder f = new StringBuilder();
        for (int i = 0; i < 32; i++) f.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
        fingerprint = f.toString();
    }

    // ---- public API ----

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        // The returned sender is not tied to the track. No onRenegotiationNeeded follows, though
        // WebRTC fires one when a track is added.
        tracks.add(track);
        return new RtpSender();
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        // The Init is ignored. Unlike WebRTC, no onRenegotiationNeeded is raised when the first
        // channel is created.
        DataChannel channel = new DataChannel(label, this);
        channels.add(channel);
        return channel;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (disposed) return;
            List<String[]> lines = new ArrayList<>();
            for (MediaStreamTrack t : tracks) addLine(lines, t.kind, "sendrecv");
            if (constraints != null && constraints.isTrue("OfferToReceiveAudio")) addLine(lines, "audio", "recvonly");
            if (constraints != null && constraints.isTrue("OfferToReceiveVideo")) addLine(lines, "video", "recvonly");
            if (!channels.isEmpty()) addLine(lines, "application", "");
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write(lines, true)));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (disposed) return;
            if (signaling != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is in a wrong state.");
                return;
            }
            List<String[]> lines = new ArrayList<>();
            for (String[] m : remoteLines) {
                boolean send = hasTrack(m[0]) && (m[2].equals("sendrecv") || m[2].equals("recvonly"));
                boolean recv = m[2].equals("sendrecv") || m[2].equals("sendonly");
                String dir = send && recv ? "sendrecv" : send ? "sendonly" : recv ? "recvonly" : "inactive";
                lines.add(new String[] {m[0], m[1], dir});
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, write(lines, false)));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            if (disposed) return;
            String error = check(sdp, true);
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            local = sdp;
            REGISTRY.put(ufragOf(sdp), this);
            signal(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            gather(mlines(sdp.description));
            maybeConnect();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            if (disposed) return;
            String error = check(sdp, false);
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            remote = sdp;
            remoteLines = mlines(sdp.description);
            signal(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            for (String[] m : remoteLines) {
                boolean sends = m[2].equals("sendrecv") || m[2].equals("sendonly");
                if (m[0].equals("application") || !sends || remoteTracks.containsKey(m[1])) continue;
                MediaStreamTrack t = m[0].equals("video") ? new VideoTrack("remote-video-" + m[1]) : new AudioTrack("remote-audio-" + m[1]);
                remoteTracks.put(m[1], t);
                observer.onTrack(new RtpTransceiver(new RtpReceiver(t)));
            }
            sdpObserver.onSetSuccess();
            maybeConnect();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        List<String[]> lines = remoteLines;
        if (disposed || remote == null || candidate == null || candidate.sdp == null || !candidate.sdp.contains("candidate:")) return false;
        boolean known = false;
        for (int i = 0; i < lines.size(); i++) {
            known |= candidate.sdpMid != null ? candidate.sdpMid.equals(lines.get(i)[1]) : candidate.sdpMLineIndex == i;
        }
        if (!known) return false;
        post(() -> {
            if (disposed) return;
            remoteCandidate = true;
            maybeConnect();
        });
        return true;
    }

    /** Stops every further callback; a paired connection in this JVM sees the connection drop. */
    public void dispose() {
        disposed = true;
        post(() -> {
            if (local != null) REGISTRY.remove(ufragOf(local), this);
            PeerConnection p = peer;
            peer = null;
            if (p == null || p.peer != this) return;
            p.peer = null;
            for (DataChannel ch : p.channels) {
                if (ch.remote != null && ch.remote.owner == this) {
                    ch.remote = null;
                    ch.setOpen(false);
                }
            }
            if (p.disposed) return;
            p.observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
            p.observer.onConnectionChange(PeerConnectionState.DISCONNECTED);
        });
    }

    // ---- worker-thread steps ----

    private void signal(SignalingState next) {
        if (next == signaling) return;
        signaling = next;
        observer.onSignalingChange(next);
    }

    /** One loopback host candidate for each m-line not gathered yet. */
    private void gather(List<String[]> lines) {
        boolean any = false;
        for (int i = 0; i < lines.size(); i++) {
            String mid = lines.get(i)[1];
            if (!gathered.add(mid)) continue;
            if (!any) observer.onIceGatheringChange(IceGatheringState.GATHERING);
            any = true;
            int port = 49152 + RANDOM.nextInt(16384);
            long foundation = 1_000_000_000L + RANDOM.nextInt(1_000_000_000);
            observer.onIceCandidate(new IceCandidate(mid, i, "candidate:" + foundation + " 1 udp 2122260223 127.0.0.1 "
                + port + " typ host generation 0 ufrag " + ufragOf(local) + " network-id 1"));
        }
        if (any) observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /** Connected once both descriptions are set and a remote candidate has been added. */
    private void maybeConnect() {
        if (!connected && local != null && remote != null && remoteCandidate) becomeConnected();
    }

    private void becomeConnected() {
        // CONNECTED is reported without any traffic, even when no paired connection exists in this
        // JVM. WebRTC would run ICE connectivity checks and end in FAILED if none succeeded.
        connected = true;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        observer.onIceConnectionReceivingChange(true);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
        // The peer in this JVM is the connection whose local description is our remote one, and whose
        // remote description is our local one. Its checks reach it too, so it connects as well.
        PeerConnection p = REGISTRY.get(ufragOf(remote));
        if (peer == null && p != null && p != this && !p.disposed && p.peer == null && p.local != null
            && p.remote != null && ufragOf(p.remote).equals(ufragOf(local))) {
            peer = p;
            p.peer = this;
            if (p.connected) p.openChannels();
            else p.becomeConnected();
        }
        openChannels();
    }

    /** Opens this side's channels and announces each to the peer (onDataChannel) once. */
    private void openChannels() {
        for (DataChannel ch : channels) {
            ch.setOpen(true);
            PeerConnection p = peer;
            if (p == null || p.disposed || ch.remote != null) continue;
            DataChannel r = new DataChannel(ch.label, p);
            r.remote = ch;
            ch.remote = r;
            r.open = true;
            p.channels.add(r);
            p.observer.onDataChannel(r);
        }
    }

    // ---- SDP text ----

    private String check(SessionDescription sdp, boolean isLocal) {
        if (sdp == null || sdp.type == null || sdp.description == null || !sdp.description.startsWith("v=0")
            || ufragOf(sdp) == null || mlines(sdp.description).isEmpty()) {
            return "SessionDescription is NULL or could not be parsed.";
        }
        boolean offer = sdp.type == SessionDescription.Type.OFFER;
        SignalingState mine = isLocal ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        SignalingState theirs = isLocal ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        boolean ok = offer ? signaling == SignalingState.STABLE || signaling == mine : signaling == theirs;
        return ok ? null : "Failed to set " + (isLocal ? "local " : "remote ") + sdp.type.name().toLowerCase()
            + " sdp: Called in wrong state: " + signaling;
    }

    private boolean hasTrack(String kind) {
        for (MediaStreamTrack t : tracks) if (t.kind.equals(kind)) return true;
        return kind.equals("application") && !channels.isEmpty();
    }

    private static void addLine(List<String[]> lines, String kind, String direction) {
        for (String[] m : lines) if (m[0].equals(kind)) return;
        lines.add(new String[] {kind, String.valueOf(lines.size()), direction});
    }

    /** m-lines of an SDP as {kind, mid, direction}. */
    private static List<String[]> mlines(String sdp) {
        List<String[]> out = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            String[] last = out.isEmpty() ? null : out.get(out.size() - 1);
            if (line.startsWith("m=")) out.add(new String[] {line.substring(2).split(" ")[0], String.valueOf(out.size()), "sendrecv"});
            else if (last != null && line.startsWith("a=mid:")) last[1] = line.substring(6).trim();
            else if (last != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)\\s*")) last[2] = line.substring(2).trim();
        }
        return out;
    }

    private static String ufragOf(SessionDescription sdp) {
        for (String line : sdp.description.split("\r?\n")) if (line.startsWith("a=ice-ufrag:")) return line.substring(12).trim();
        return null;
    }

    private String write(List<String[]> lines, boolean offer) {
        StringBuilder s = new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(++version)
            .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        for (String[] m : lines) s.append(' ').append(m[1]);
        s.append("\r\n");
        for (String[] m : lines) {
            boolean app = m[0].equals("application");
            // Only one codec is written per kind (opus as 111 for audio, VP8 as 96 for video).
            // WebRTC lists many codecs in its offers.
            String pt = m[0].equals("audio") ? "111" : "96";
            s.append("m=").append(m[0]).append(app ? " 9 UDP/DTLS/SCTP webrtc-datachannel" : " 9 UDP/TLS/RTP/SAVPF " + pt)
                .append("\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd)
                .append("\r\na=fingerprint:sha-256 ").append(fingerprint).append("\r\na=setup:").append(offer ? "actpass" : "active")
                .append("\r\na=mid:").append(m[1]).append("\r\n");
            if (app) s.append("a=sctp-port:5000\r\n");
            else s.append("a=").append(m[2]).append("\r\na=rtcp-mux\r\na=rtpmap:").append(pt)
                .append(m[0].equals("audio") ? " opus/48000/2" : " VP8/90000").append("\r\n");
        }
        return s.toString();
    }

    private static String token(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return s.toString();
    }
}
