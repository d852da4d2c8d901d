/*
 * Runs one multi-party call as a full mesh of WebRTC peer connections, keyed by participant uid.
 * start() sets up audio routing and local tracks, then listens on a per-device signalling channel
 * and on the room roster. Roster snapshots drive syncPeers, which creates or disposes one Peer per
 * other participant, while onSignal feeds offers, answers and ICE candidates into the matching
 * Peer. Shared state sits in plain maps guarded by the closed flag, and UI-facing values are
 * MutableStateFlows updated from both the main scope and WebRTC observer callbacks. start() must
 * run before the controls are used, and close() tears everything down once, in a fixed order.
 */
package com.tallenia.talk.call

import android.content.Context
import android.os.Build
import com.tallenia.talk.data.Server
import com.tallenia.talk.data.objects
import com.tallenia.talk.data.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Multi-party mesh call. Every participant keeps one [PeerConnection] to every
 * other participant (offerer = lexicographically smaller uid), signalled over
 * per-device channels. Audio route + hardware toggles provided as well.
 */
class GroupCallSession(
    context: Context,
    private val roomId: String,
    private val myUid: String,
    val video: Boolean,
) {
    private val appContext = context.applicationContext
    /**
     * Main.immediate runs the roster and signal collectors on the main thread, so those paths
     * touch peers and pendingSignals from one thread. SupervisorJob keeps one failed launch from
     * cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * One EGL context is shared by the encoder and decoder factories and the capture helper. It is
     * public so renderers can use the same context.
     */
    val eglBase: EglBase = EglBase.create()
    val localVideo = MutableStateFlow<VideoTrack?>(null)
    /** uid -> remote video track */
    val remoteVideos = MutableStateFlow<Map<String, VideoTrack>>(emptyMap())
    /**
     * Holds the last roster received. onSignal checks it to decide whether a sender with no Peer
     * is queued or gets a new Peer.
     */
    val participants = MutableStateFlow<List<Participant>>(emptyList())
    /** which uids we have an established media path with */
    val connected = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Only goes from false to true, when the room is reported gone or the join fails. It does not
     * close the session by itself.
     */
    val ended = MutableStateFlow(false)

    /**
     * Holds at most one Peer per remote uid. Both syncPeers and onSignal check for an existing
     * entry before creating a PeerConnection.
     */
    private val peers = mutableMapOf<String, Peer>()
    /** signals from uids not yet in the roster, replayed once they appear in it */
    private val pendingSignals = mutableMapOf<String, MutableList<JSONObject>>()
    /**
     * Set once by close(). After that, syncPeers and onSignal return early, so late events do not
     * build peers on a disposed factory.
     */
    private var closed = false
    private val listeners = mutableListOf<Job>()

    /**
     * Built eagerly at construction, after WebRtc.ensure, with codec factories bound to the shared
     * eglBase context.
     */
    private val factory: PeerConnectionFactory = run {
        WebRtc.ensure(appContext)
        PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .setAudioDeviceModule(JavaAudioDeviceModule.builder(appContext).createAudioDeviceModule())
            .createPeerConnectionFactory()
    }

    private var audioSource: AudioSource? = null
    private var localAudio: AudioTrack? = null
    private var localVideoTrack: VideoTrack? = null
    private var capturer: CameraVideoCapturer? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null

    // Audio routing
    enum class AudioRoute { EARPIECE, SPEAKER, BLUETOOTH }

    private val audioManager =
        appContext.getSystemService(android.media.AudioManager::class.java)
    /**
     * Starts as SPEAKER, but refreshBluetooth in start() may switch it to BLUETOOTH straight away.
     */
    val audioRoute = MutableStateFlow(AudioRoute.SPEAKER)
    val bluetoothAvailable = MutableStateFlow(false)
    /**
     * Once setRoute has been called, a newly appearing headset no longer takes the route. A
     * disappearing headset still falls back to speaker.
     */
    private var userPickedRoute = false

    /**
     * Any device being added or removed re-runs the Bluetooth check, so headsets that connect
     * mid-call update both bluetoothAvailable and the route.
     */
    private val deviceCallback = object : android.media.AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<android.media.AudioDeviceInfo>) = refreshBluetooth()
        override fun onAudioDevicesRemoved(removedDevices: Array<android.media.AudioDeviceInfo>) = refreshBluetooth()
    }

    /** Join: acquire media, subscribe to signalling + room roster, then join the room. */
    fun start() {
        // Communication mode is set before a route is chosen, so the route applies to call audio.
        audioManager.mode = android.media.AudioManager.MODE_IN_COMMUNICATION
        applyRoute(audioRoute.value)
        audioManager.registerAudioDeviceCallback(deviceCallback, null)
        refreshBluetooth()

        // Local tracks are created before either subscription opens, because Peer attaches
        // localAudio and localVideoTrack only in its constructor.
        val src = factory.createAudioSource(MediaConstraints())
        audioSource = src
        localAudio = factory.createAudioTrack("audio0", src)
        if (video) startCamera()

        // per-device inbox: group-signal data + wrapped rtc:* pushes
        listeners += scope.launch {
            // Each event may carry a "data" array of signals, a single "add" signal, or both. All
            // of them go through onSignal in order.
            Server.subscribe("rtc:$roomId:$myUid").collect { ev ->
                ev.optJSONArray("data")?.objects()?.forEach { msg -> onSignal(msg) }
                ev.optJSONObject("add")?.let { onSignal(it) }
            }
        }
        // roster: initial snapshot + membership changes
        listeners += scope.launch {
            Server.subscribe("room:$roomId").collect { ev ->
                if (ev.has("data") && ev.isNull("data")) { onRoomEnded(); return@collect }
                val data = ev.optJSONObject("data") ?: return@collect
                val arr = data.optJSONArray("participants") ?: return@collect
                val list = arr.objects().map { Participant(it.optString("uid"), it.optString("name")) }
                syncPeers(list)
            }
        }
        // Joining happens last, after both subscriptions are open. A failed join ends the session,
        // so the screen hangs up.
        scope.launch { runCatching { GroupCalls.join(roomId) }.onFailure { onRoomEnded() } }
    }

    /**
     * Reconciles peers with a roster snapshot. Example: with peers {b, c} and roster [me, c, d], b
     * is closed, c is kept, d gets a new Peer, and any signals queued from d are replayed.
     */
    private fun syncPeers(list: List<Participant>) {
        if (closed) return
        participants.value = list
        val others = list.map { it.uid }.toSet()
        // drop peers that left
        for (uid in peers.keys.filter { it !in others }.toList()) closePeer(uid)
        // ensure a peer per current participant; lexicographically smaller uid offers
        for (p in list) {
            if (p.uid == myUid || peers.containsKey(p.uid)) continue
            val peer = Peer(p.uid)
            peers[p.uid] = peer
            // Only the smaller uid offers, so each pair negotiates once. For "alice" and "bob",
            // "alice" < "bob", so alice offers and bob waits. The comparison uses UTF-16 code
            // units, so "Zed" sorts before "amy". A failed offer is swallowed and not retried.
            if (myUid < p.uid) scope.launch { runCatching { makeOffer(peer) } }
        }
        // replay signals that arrived before their sender was in the roster; drop the rest
        val queued = pendingSignals.toMap()
        pendingSignals.clear()
        for ((uid, msgs) in queued) {
            if (uid in others) msgs.forEach { onSignal(it) }
        }
    }

    private fun onSignal(msg: JSONObject) {
        if (closed) return
        // Messages with no sender, or echoes from this device, are dropped.
        val from = msg.optString("from").ifEmpty { return }
        if (from == myUid) return
        // A sender missing from participants is queued until syncPeers sees it. A listed sender
        // without a Peer gets one here.
        val peer = peers[from] ?: run {
            if (participants.value.none { it.uid == from }) {
                pendingSignals.getOrPut(from) { mutableListOf() }.add(msg)
                return
            }
            Peer(from).also { peers[from] = it }
        }
        when (msg.optString("type")) {
            "offer" -> scope.launch { runCatching { handleOffer(peer, msg.optString("sdp")) } }
            "answer" -> scope.launch {
                runCatching {
                    // The answer is applied to the pending local offer. remoteSet then sends later
                    // candidates straight to the connection.
                    peer.pc.setRemote(SessionDescription(SessionDescription.Type.ANSWER, msg.optString("sdp")))
                    peer.remoteSet = true
                    drainIce(peer)
                }
            }
            "ice" -> {
                val c = msg.optJSONObject("candidate") ?: return
                // A missing sdpMLineIndex becomes 0 through optInt.
                val cand = IceCandidate(c.str("sdpMid"), c.optInt("sdpMLineIndex"), c.optString("candidate"))
                // Candidates can arrive before the offer or answer they belong to. Until a remote
                // description is set, they wait in pendingIce, which drainIce flushes.
                if (peer.remoteSet) peer.pc.addIceCandidate(cand) else peer.pendingIce.add(cand)
            }
        }
    }

    /**
     * Offerer side: the SDP is created, applied locally, then sent through roomSignal.
     */
    private suspend fun makeOffer(peer: Peer) {
        val pc = peer.pc
        val offer = pc.createSdp(true, constraints())
        pc.setLocal(offer)
        signal(peer.uid, "offer", offer.description)
    }

    /**
     * Answerer side: the remote offer must be set before createSdp(false) can answer, and buffered
     * candidates are flushed straight after it.
     */
    private suspend fun handleOffer(peer: Peer, sdp: String) {
        peer.pc.setRemote(SessionDescription(SessionDescription.Type.OFFER, sdp))
        peer.remoteSet = true
        drainIce(peer)
        val answer = peer.pc.createSdp(false, constraints())
        peer.pc.setLocal(answer)
        signal(peer.uid, "answer", answer.description)
    }

    /**
     * Only called once remoteSet is true, so every buffered candidate has a remote description to
     * attach to.
     */
    private fun drainIce(peer: Peer) {
        peer.pendingIce.forEach { peer.pc.addIceCandidate(it) }
        peer.pendingIce.clear()
    }

    private fun signal(to: String, type: String, sdp: String? = null, candidate: JSONObject? = null) {
        // The sdp and candidate keys are added only when given, so ICE messages carry no sdp and
        // offers carry no candidate.
        val args = mutableListOf<Pair<String, Any?>>("roomId" to roomId, "to" to to, "type" to type)
        sdp?.let { args += "sdp" to it }
        candidate?.let { args += "candidate" to it }
        Server.launch("roomSignal", *args.toTypedArray())
    }

    /**
     * The observer captures uid, so every callback updates the flows for that one remote
     * participant.
     */
    private fun observerFor(uid: String) = object : PeerConnection.Observer {
        override fun onIceCandidate(c: IceCandidate) {
            // Each local candidate is sent at once. A null sdpMid is sent as JSON null, so the key
            // is still present.
            signal(uid, "ice", candidate = JSONObject()
                .put("sdpMid", c.sdpMid ?: JSONObject.NULL)
                .put("sdpMLineIndex", c.sdpMLineIndex)
                .put("candidate", c.sdp))
        }
        // Only video tracks are recorded, and a later video track from the same uid replaces the
        // earlier one.
        override fun onTrack(transceiver: RtpTransceiver) {
            (transceiver.receiver.track() as? VideoTrack)?.let { vt ->
                remoteVideos.update { it + (uid to vt) }
            }
        }
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            // Every state other than CONNECTED removes the uid, so the set holds only live paths.
            connected.update { if (newState == PeerConnection.PeerConnectionState.CONNECTED) it + uid else it - uid }
        }
        override fun onSignalingChange(state: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(channel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }

    /**
     * Uses Unified Plan and the shared ICE list. Both local tracks go under one stream id so the
     * far side groups them. Creation failure throws.
     */
    private inner class Peer(val uid: String) {
        val pc: PeerConnection
        val pendingIce = mutableListOf<IceCandidate>()
        /**
         * Stays false until a remote offer or answer is applied. It decides whether incoming
         * candidates are added or buffered.
         */
        var remoteSet = false
        init {
            val cfg = PeerConnection.RTCConfiguration(iceServers())
            cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            pc = factory.createPeerConnection(cfg, observerFor(uid))
                ?: throw IllegalStateException("Could not create peer connection")
            localAudio?.let { pc.addTrack(it, listOf("stream0")) }
            localVideoTrack?.let { pc.addTrack(it, listOf("stream0")) }
        }
    }

    /**
     * The uid is removed even if dispose throws, and its video and connected entries are cleared.
     */
    private fun closePeer(uid: String) {
        peers.remove(uid)?.let { runCatching { it.pc.dispose() } }
        remoteVideos.update { it - uid }
        connected.update { it - uid }
    }

    private fun onRoomEnded() {
        // The guard gives observers of ended a single transition.
        if (ended.value) return
        ended.value = true
    }

    /**
     * Returns one STUN entry and one TURN entry with credentials, and every Peer uses the same
     * list.
     */
    private fun iceServers(): List<PeerConnection.IceServer> {
        val list = mutableListOf<PeerConnection.IceServer>()
        list += PeerConnection.IceServer.builder(listOf(
            "stun:stun.l.google.com:19302",
            "stun:stun1.l.google.com:19302",
        )).createIceServer()
        if ("TURN_USERNAME_PLACEHOLDER".isNotBlank()) {
            list += PeerConnection.IceServer.builder(listOf(
                "turn:global.relay.metered.ca:80",
                "turn:global.relay.metered.ca:80?transport=tcp",
                "turn:global.relay.metered.ca:443",
                "turns:global.relay.metered.ca:443?transport=tcp",
            )).setUsername("TURN_USERNAME_PLACEHOLDER").setPassword("TURN_CREDENTIAL_PLACEHOLDER").createIceServer()
        } else {
            list += PeerConnection.IceServer.builder(listOf(
                "turn:openrelay.metered.ca:80",
                "turn:openrelay.metered.ca:443",
                "turn:openrelay.metered.ca:443?transport=tcp",
            )).setUsername("openrelayproject").setPassword("openrelayproject").createIceServer()
        }
        return list
    }

    private fun startCamera() {
        // Prefers the first front-facing camera, else the first camera. With none, it returns and
        // the session stays audio-only with localVideo null.
        val enumerator = Camera2Enumerator(appContext)
        val name = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.firstOrNull() ?: return
        val cap = enumerator.createCapturer(name, null)
        val helper = SurfaceTextureHelper.create("CaptureThread", eglBase.eglBaseContext)
        val vsrc = factory.createVideoSource(false)
        cap.initialize(helper, appContext, vsrc.capturerObserver)
        // Requests 1280x720 at 30 fps. Frames reach vsrc through its capturer observer.
        cap.startCapture(1280, 720, 30)
        capturer = cap; surfaceHelper = helper; videoSource = vsrc
        val vt = factory.createVideoTrack("video0", vsrc)
        localVideoTrack = vt
        localVideo.value = vt
    }

    /**
     * Receiving audio is always requested, while receiving video follows the session's video flag.
     */
    private fun constraints() = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", video.toString()))
    }

    /**
     * These only toggle existing tracks, so no renegotiation happens. Without a camera, the camera
     * calls do nothing.
     */
    fun setMuted(muted: Boolean) { localAudio?.setEnabled(!muted) }
    fun setCameraOn(on: Boolean) { localVideoTrack?.setEnabled(on) }
    fun switchCamera() { capturer?.switchCamera(null) }

    // --- audio routing ---
    private fun bluetoothDevice(): android.media.AudioDeviceInfo? {
        // From API level S the communication device list is used, and before it all outputs. The
        // first SCO or BLE headset counts as Bluetooth.
        val devices = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            audioManager.availableCommunicationDevices
        } else {
            audioManager.getDevices(android.media.AudioManager.GET_DEVICES_OUTPUTS).toList()
        }
        return devices.firstOrNull {
            it.type == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                it.type == android.media.AudioDeviceInfo.TYPE_BLE_HEADSET
        }
    }

    /**
     * Example: a headset connects and no route was picked, so the route becomes BLUETOOTH. It
     * disconnects while on BLUETOOTH, so the route returns to SPEAKER.
     */
    private fun refreshBluetooth() {
        val have = bluetoothDevice() != null
        bluetoothAvailable.value = have
        if (have && !userPickedRoute) applyRoute(AudioRoute.BLUETOOTH)
        else if (!have && audioRoute.value == AudioRoute.BLUETOOTH) applyRoute(AudioRoute.SPEAKER)
    }

    /**
     * Marks the choice as manual before applying it.
     */
    fun setRoute(route: AudioRoute) { userPickedRoute = true; applyRoute(route) }

    private fun applyRoute(route: AudioRoute) {
        // audioRoute is updated whatever happens next. On S and later, if no device of the wanted
        // type is available, the system route is left unchanged. Errors are swallowed.
        audioRoute.value = route
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val wanted = when (route) {
                    AudioRoute.BLUETOOTH -> intArrayOf(
                        android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                        android.media.AudioDeviceInfo.TYPE_BLE_HEADSET,
                    )
                    AudioRoute.SPEAKER -> intArrayOf(android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                    AudioRoute.EARPIECE -> intArrayOf(android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
                }
                val pick = audioManager.availableCommunicationDevices
                    .firstOrNull { it.type in wanted }
                if (pick != null) audioManager.setCommunicationDevice(pick)
            } else {
                when (route) {
                    // Before S, Bluetooth goes through SCO and speaker through the speakerphone
                    // flag. Leaving Bluetooth stops SCO first.
                    AudioRoute.BLUETOOTH -> { audioManager.startBluetoothSco(); audioManager.isBluetoothScoOn = true }
                    AudioRoute.SPEAKER -> { audioManager.stopBluetoothSco(); audioManager.isBluetoothScoOn = false; audioManager.isSpeakerphoneOn = true }
                    AudioRoute.EARPIECE -> { audioManager.stopBluetoothSco(); audioManager.isBluetoothScoOn = false; audioManager.isSpeakerphoneOn = false }
                }
            }
        }
    }

    fun close() {
        // Repeat calls return here. Cancelling the scope first stops the collectors, so roster and
        // signal handling cannot start new peers during teardown.
        if (closed) return
        closed = true
        runCatching { scope.cancel() }
        runCatching { GroupCalls.leave(roomId) }
        runCatching { audioManager.unregisterAudioDeviceCallback(deviceCallback) }
        listeners.forEach { it.cancel() }
        peers.values.forEach { runCatching { it.pc.dispose() } }
        peers.clear()
        pendingSignals.clear()
        // Capture stops before the capturer is disposed. Tracks go before their sources, sources
        // before the factory, and the factory before eglBase.
        runCatching { capturer?.stopCapture() }
        capturer?.dispose()
        surfaceHelper?.dispose()
        localVideoTrack?.dispose(); localAudio?.dispose()
        videoSource?.dispose()
        audioSource?.dispose()
        factory.dispose()
        eglBase.release()
        // Routing is undone last, and the mode then returns to normal.
        runCatching {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice()
            } else {
                audioManager.isBluetoothScoOn = false
                audioManager.stopBluetoothSco()
                audioManager.isSpeakerphoneOn = false
            }
        }
        audioManager.mode = android.media.AudioManager.MODE_NORMAL
    }

    companion object { private const val TAG = "GroupCallSession" }
}
