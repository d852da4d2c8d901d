/*
 * Runs one peer-to-peer WebRTC call and the Android audio routing around it. The top-level
 * extensions turn WebRTC's callback-style SDP create and set operations into suspend functions,
 * and CallSession's signalling coroutines use them. start puts audio into communication mode and
 * builds the peer connection with local audio, optional camera video and, on the caller side, a
 * control data channel. It then runs the offer/answer exchange through Server and trickles ICE
 * candidates both ways. Track, connection, route and mirror state are exposed as StateFlows, and
 * close cancels the coroutines, disposes the WebRTC objects and restores audio.
 */
package com.tallenia.talk.call

import android.content.Context
import android.media.AudioManager
import android.util.Log
import com.tallenia.talk.data.Server
import com.tallenia.talk.data.objects
import com.tallenia.talk.data.str
import java.nio.ByteBuffer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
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
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Resumes with the created offer or answer, or throws with the library's error text. The isActive
 * checks drop callbacks that arrive after cancellation or a second time. The set callbacks are
 * left empty because create operations do not use them.
 */
internal suspend fun PeerConnection.createSdp(offer: Boolean, c: MediaConstraints): SessionDescription =
    suspendCancellableCoroutine { cont ->
        val observer = object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription) { if (cont.isActive) cont.resume(sdp) }
            override fun onCreateFailure(error: String?) { if (cont.isActive) cont.resumeWithException(IllegalStateException(error)) }
            override fun onSetSuccess() {}
            override fun onSetFailure(error: String?) {}
        }
        if (offer) createOffer(observer, c) else createAnswer(observer, c)
    }

/**
 * The same bridge for setting the local or remote description: it completes on onSetSuccess and
 * fails with the error text on onSetFailure.
 */
private suspend fun PeerConnection.setDescription(local: Boolean, sdp: SessionDescription) =
    suspendCancellableCoroutine<Unit> { cont ->
        val observer = object : SdpObserver {
            override fun onSetSuccess() { if (cont.isActive) cont.resume(Unit) }
            override fun onSetFailure(error: String?) {
                if (cont.isActive) cont.resumeWithException(IllegalStateException(error))
            }
            override fun onCreateSuccess(sdp: SessionDescription) {}
            override fun onCreateFailure(error: String?) {}
        }
        if (local) setLocalDescription(observer, sdp) else setRemoteDescription(observer, sdp)
    }

internal suspend fun PeerConnection.setLocal(sdp: SessionDescription) = setDescription(true, sdp)
internal suspend fun PeerConnection.setRemote(sdp: SessionDescription) = setDescription(false, sdp)

/**
 * Live WebRTC call (audio + optional video). Signalling goes through the server.
 */
class CallSession(
    context: Context,
    private val callId: String,
    private val isCaller: Boolean,
    val video: Boolean,
) {
    // Only the application context is kept, so the session holds no reference to an Activity.
    private val appContext = context.applicationContext
    // Signalling coroutines start on the main thread, right away when already there. SupervisorJob
    // keeps one failed child, such as a candidate collector, from cancelling the others.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // One EGL context is shared by the encoder and decoder factories and the capture
    // SurfaceTextureHelper, and it is public for renderers. close releases it last.
    val eglBase: EglBase = EglBase.create()
    // localVideo stays null for audio calls or when no camera exists. remoteVideo is set when the
    // peer's video track arrives. connected is true only while the connection state is CONNECTED.
    val localVideo = MutableStateFlow<VideoTrack?>(null)
    val remoteVideo = MutableStateFlow<VideoTrack?>(null)
    val connected = MutableStateFlow(false)
    /** Whether the remote side reports its video as mirrored. */
    val remoteMirror = MutableStateFlow(false)

    // Created in start on the caller side and received through onDataChannel on the callee side.
    // It is null until then, so sendMirror does nothing before that point.
    private var dataChannel: DataChannel? = null

    private val factory: PeerConnectionFactory

    private var pc: PeerConnection? = null
    private var localAudio: AudioTrack? = null
    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null
    private var capturer: CameraVideoCapturer? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    // Jobs of the candidate collectors, which are also children of scope.
    private val listeners = mutableListOf<Job>()

    init {
        initWebRtc(appContext)
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .setAudioDeviceModule(JavaAudioDeviceModule.builder(appContext).createAudioDeviceModule())
            .createPeerConnectionFactory()
    }

    // Work is done in a fixed order: audio routing first, then the connection, then the local
    // tracks and the data channel, and signalling last. The offer made in runCaller covers only
    // the tracks and channel added before it. start throws IllegalStateException if the factory
    // returns no connection.
    fun start() {
        // Put audio into call mode and apply the output route.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        applyRoute(audioRoute.value)
        audioManager.registerAudioDeviceCallback(deviceCallback, null)
        // Sets bluetoothAvailable from the devices present now. If the route is Bluetooth and no
        // headset is present, it falls back to the default route.
        refreshBluetooth()

        val config = PeerConnection.RTCConfiguration(iceServers()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        val connection = factory.createPeerConnection(config, observer)
            ?: error("Could not create peer connection")
        pc = connection

        audioSource = factory.createAudioSource(MediaConstraints())
        localAudio = factory.createAudioTrack("audio0", audioSource).also {
            connection.addTrack(it, listOf("stream0"))
        }

        // With no camera, startCamera returns without adding video, although constraints still ask
        // to receive the peer's video.
        if (video) startCamera(connection)
        if (isCaller) {
            // The caller creates the channel before the offer so that the offer negotiates it. The
            // callee receives it through onDataChannel.
            dataChannel = connection.createDataChannel("ctrl", DataChannel.Init())
            observeData(dataChannel!!)
        }

        // Signalling errors are only logged. The session then stays open, with connected false,
        // until close is called.
        scope.launch {
            try {
                if (isCaller) runCaller(connection) else runCallee(connection)
            } catch (e: Exception) {
                Log.e(TAG, "Signaling failed", e)
            }
        }
    }

    // region - ICE config
    private fun iceServers(): List<PeerConnection.IceServer> {
        // STUN servers come first. A TURN entry is then appended with several transports, so that
        // peers that cannot reach each other directly can relay.
        val servers = mutableListOf(
            PeerConnection.IceServer.builder(
                listOf("stun:stun.l.google.com:19302", "stun:stun1.l.google.com:19302")
            ).createIceServer()
        )
        val user = "YOUR_TURN_USERNAME"
        val pass = "YOUR_TURN_PASSWORD"
        if (user.isNotBlank()) {
            servers += PeerConnection.IceServer.builder(listOf(
                "turn:global.relay.metered.ca:80",
                // TCP and TLS fallbacks.
                "turn:global.relay.metered.ca:80?transport=tcp",
                "turn:global.relay.metered.ca:443",
                "turns:global.relay.metered.ca:443?transport=tcp",
            )).setUsername(user).setPassword(pass).createIceServer()
        } else {
            // No private TURN configured — use a public relay.
            servers += PeerConnection.IceServer.builder(listOf(
                "turn:openrelay.metered.ca:80",
                "turn:openrelay.metered.ca:443",
                "turn:openrelay.metered.ca:443?transport=tcp",
            )).setUsername("openrelayproject").setPassword("openrelayproject").createIceServer()
        }
        return servers
    }
    // endregion

    // region - Local media
    private fun startCamera(pc: PeerConnection) {
        // Prefers the first front-facing camera, then any camera. With none, it returns and leaves
        // videoSender and localVideo null.
        val enumerator = Camera2Enumerator(appContext)
        val cam = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.firstOrNull() ?: return
        val vc = enumerator.createCapturer(cam, null)
        val helper = SurfaceTextureHelper.create("CaptureThread", eglBase.eglBaseContext)
        val src = factory.createVideoSource(false)
        vc.initialize(helper, appContext, src.capturerObserver)
        vc.startCapture(1280, 720, 30)
        capturer = vc; surfaceHelper = helper; videoSource = src
        val track = factory.createVideoTrack("video0", src)
        // The sender is kept so that applyVideoBitrate can cap its encodings once the call
        // connects.
        videoSender = pc.addTrack(track, listOf("stream0"))
        localVideo.value = track
    }

    // Audio is always requested from the peer. Video is requested only for video calls, since
    // video.toString() gives "true" or "false".
    private fun constraints(): MediaConstraints = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", video.toString()))
    }
    // endregion

    // region - Signalling
    private suspend fun runCaller(pc: PeerConnection) {
        // Caller order is: create and set the offer, publish it, wait for the answer, set it, and
        // only then add the callee's candidates. A remote candidate cannot be added before the
        // remote description is set.
        val offer = pc.createSdp(true, constraints())
        pc.setLocal(offer)
        Server.call("setOffer", "callId" to callId, "sdp" to offer.description)
        val answer = awaitSdp("answer")
        pc.setRemote(SessionDescription(SessionDescription.Type.ANSWER, answer))
        listenCandidates(pc, "callee")
    }

    private suspend fun runCallee(pc: PeerConnection) {
        // The callee listens for the caller's candidates right after setting the remote offer,
        // before it creates its own answer.
        val offer = awaitSdp("offer")
        pc.setRemote(SessionDescription(SessionDescription.Type.OFFER, offer))
        listenCandidates(pc, "caller")
        val answer = pc.createSdp(false, constraints())
        pc.setLocal(answer)
        Server.call("setAnswer", "callId" to callId, "sdp" to answer.description)
    }

    // Subscribes to the call channel and suspends until an event's data object yields a non-null
    // value for field. first() then ends the collection. There is no timeout.
    private suspend fun awaitSdp(field: String): String =
        Server.subscribe("call:$callId")
            .mapNotNull { event -> event.optJSONObject("data")?.let { data -> data.str(field) } }
            .first()

    // Adds the remote candidates published under the other side's key. An event may carry the full
    // list in data and a single new entry in add, so seen skips candidate strings already added,
    // and entries with no candidate string are ignored.
    private fun listenCandidates(pc: PeerConnection, side: String) {
        val seen = mutableSetOf<String>()
        fun add(c: JSONObject?) {
            if (c == null) return
            val candidate = c.optString("candidate"); if (candidate.isEmpty()) return
            if (!seen.add(candidate)) return
            // optInt makes a missing sdpMLineIndex become 0.
            pc.addIceCandidate(IceCandidate(c.str("sdpMid"), c.optInt("sdpMLineIndex"), candidate))
        }
        // The collector runs until its job or scope is cancelled in close.
        listeners += scope.launch {
            Server.subscribe("cand:$callId:$side").collect { ev ->
                ev.optJSONArray("data")?.objects()?.forEach { add(it) }
                add(ev.optJSONObject("add"))
            }
        }
    }

    // These callbacks run on WebRTC's own thread, not on scope's main thread.
    private val observer = object : PeerConnection.Observer {
        // Each local candidate is sent as JSON with sdpMid (JSON null when missing), sdpMLineIndex
        // and the candidate line. listenCandidates on the peer reads the same keys.
        override fun onIceCandidate(c: IceCandidate) {
            val json = JSONObject().put("sdpMid", c.sdpMid ?: JSONObject.NULL)
                .put("sdpMLineIndex", c.sdpMLineIndex).put("candidate", c.sdp)
            Server.launch("addCandidate", "callId" to callId, "candidate" to json)
        }
        // Only video tracks are stored. The remote audio track plays without being kept.
        override fun onTrack(transceiver: RtpTransceiver) {
            (transceiver.receiver.track() as? VideoTrack)?.let { remoteVideo.value = it }
        }
        // Any state other than CONNECTED, such as DISCONNECTED or FAILED, sets connected to false.
        // For video calls the bitrate cap is applied again on every callback reporting CONNECTED.
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            connected.value = newState == PeerConnection.PeerConnectionState.CONNECTED
            if (connected.value && video) applyVideoBitrate()
        }
        override fun onSignalingChange(state: PeerConnection.SignalingState) { }
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) { }
        override fun onIceConnectionReceivingChange(receiving: Boolean) { }
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) { }
        override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) { }
        override fun onAddStream(stream: MediaStream) { }
        override fun onRemoveStream(stream: MediaStream) { }
        // On the callee this is the caller's ctrl channel. Storing it lets sendMirror work from
        // both sides.
        override fun onDataChannel(channel: DataChannel) { dataChannel = channel; observeData(channel) }
        override fun onRenegotiationNeeded() { }
    }
    // endregion

    // region - Video quality
    private var videoSender: RtpSender? = null

    /** Caps bitrate and frame rate on the video sender's encodings. */
    private fun applyVideoBitrate() {
        // Does nothing when no camera track was added or the sender has no encodings. Errors from
        // the native calls are ignored.
        val sender = videoSender ?: return
        try {
            val params = sender.parameters ?: return
            if (params.encodings.isNullOrEmpty()) return
            // The parameters object is edited in place and only takes effect when written back
            // with setParameters.
            for (enc in params.encodings) {
                enc.maxBitrateBps = 2_500_000   // ~2.5 Mbps live video
                enc.minBitrateBps = 500_000
                enc.maxFramerate = 30
            }
            sender.setParameters(params)
        } catch (_: Throwable) { }
    }
    // endregion

    // region - Mirror sync (data channel)
    private fun observeData(channel: DataChannel) {
        channel.registerObserver(object : DataChannel.Observer {
            override fun onMessage(buffer: DataChannel.Buffer) {
                // Copies the remaining bytes. get advances the buffer's position.
                val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
                val text = String(bytes, Charsets.UTF_8)
                // A mirror: message sets true only when it ends in "1", as sendMirror's "mirror:1"
                // does. Any other text is ignored.
                if (text.startsWith("mirror:")) remoteMirror.value = text.endsWith("1")
            }
            override fun onBufferedAmountChange(previousAmount: Long) { }
            override fun onStateChange() { }
        })
    }

    /** Tell the peer whether our camera is mirrored. */
    fun sendMirror(on: Boolean) {
        // Does nothing until a data channel exists. The message is sent as text (binary false),
        // and send errors are ignored.
        val ch = dataChannel ?: return
        try {
            val msg = "mirror:" + (if (on) "1" else "0")
            ch.send(DataChannel.Buffer(ByteBuffer.wrap(msg.toByteArray(Charsets.UTF_8)), false))
        } catch (_: Throwable) { }
    }
    // endregion

    // region - Controls
    fun setMuted(muted: Boolean) { localAudio?.setEnabled(!muted) }
    // Disabling the track leaves the capturer running, so turning the camera back on needs no
    // restart.
    fun setCameraOn(on: Boolean) { localVideo.value?.setEnabled(on) }
    fun switchCamera() { capturer?.switchCamera(null) }
    // endregion

    // region - Audio route (earpiece / speaker / bluetooth)
    private val audioManager = appContext.getSystemService(AudioManager::class.java)
    // The initial route is the speaker for video calls and the earpiece otherwise. start applies
    // it.
    val audioRoute = MutableStateFlow(if (video) AudioRoute.SPEAKER else AudioRoute.EARPIECE)
    val bluetoothAvailable = MutableStateFlow(false)

    // Every added or removed device triggers a new check for a Bluetooth headset.
    private val deviceCallback = object : android.media.AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out android.media.AudioDeviceInfo>) = refreshBluetooth()
        override fun onAudioDevicesRemoved(removedDevices: Array<out android.media.AudioDeviceInfo>) = refreshBluetooth()
    }

    // On Android 12+ only devices usable for communication are checked, while earlier versions
    // check all outputs. The first SCO or BLE headset found is used.
    private fun bluetoothDevice(): android.media.AudioDeviceInfo? {
        val available = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            audioManager.availableCommunicationDevices
        else audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
        return available.firstOrNull {
            it.type == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                it.type == android.media.AudioDeviceInfo.TYPE_BLE_HEADSET
        }
    }

    private fun refreshBluetooth() {
        val has = bluetoothDevice() != null
        bluetoothAvailable.value = has
        // If the BT headset that we're routing to disappeared, fall back to a sensible route.
        if (!has && audioRoute.value == AudioRoute.BLUETOOTH) {
            applyRoute(if (video) AudioRoute.SPEAKER else AudioRoute.EARPIECE)
        }
    }

    /** True once the user has explicitly picked a route. */
    private var userPickedRoute = false

    fun setRoute(route: AudioRoute) {
        userPickedRoute = true
        applyRoute(route)
    }

    /** Boolean toggle: speaker when on, otherwise Bluetooth if present, else earpiece. */
    fun setSpeaker(on: Boolean) = setRoute(if (on) AudioRoute.SPEAKER else if (bluetoothDevice() != null) AudioRoute.BLUETOOTH else AudioRoute.EARPIECE)

    // audioRoute is updated before routing is tried, so it shows the requested route even when no
    // matching device exists or a system call throws. For example, BLUETOOTH on Android 12+ with
    // no headset leaves the communication device unchanged.
    private fun applyRoute(route: AudioRoute) {
        audioRoute.value = route
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                // Route to a specific communication device on Android 12+.
                val targetTypes = when (route) {
                    AudioRoute.BLUETOOTH -> listOf(
                        android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                        android.media.AudioDeviceInfo.TYPE_BLE_HEADSET,
                    )
                    AudioRoute.SPEAKER -> listOf(android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                    AudioRoute.EARPIECE -> listOf(android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
                }
                val target = audioManager.availableCommunicationDevices.firstOrNull { it.type in targetTypes }
                if (target != null) audioManager.setCommunicationDevice(target)
            } else {
                // Pre-S path: SCO link + speaker toggle.
                when (route) {
                    AudioRoute.BLUETOOTH -> {
                        audioManager.startBluetoothSco()
                        audioManager.isBluetoothScoOn = true
                    }
                    AudioRoute.SPEAKER -> {
                        audioManager.stopBluetoothSco()
                        audioManager.isBluetoothScoOn = false
                        audioManager.isSpeakerphoneOn = true
                    }
                    AudioRoute.EARPIECE -> {
                        audioManager.stopBluetoothSco()
                        audioManager.isBluetoothScoOn = false
                        audioManager.isSpeakerphoneOn = false
                    }
                }
            }
        } catch (_: Throwable) { /* best effort */ }
    }

    enum class AudioRoute { EARPIECE, SPEAKER, BLUETOOTH }
    // endregion

    fun close() {
        // Cancelling scope first stops signalling and the candidate collectors, which are its
        // children, so no more candidates reach a connection that is about to be disposed.
        try { scope.cancel() } catch (_: Throwable) {}
        try { audioManager.unregisterAudioDeviceCallback(deviceCallback) } catch (_: Throwable) {}
        listeners.forEach { it.cancel() }
        try { capturer?.stopCapture() } catch (_: Throwable) { }
        // The connection is disposed before the tracks, sources and factory it was built from, and
        // the EGL context goes last.
        capturer?.dispose(); surfaceHelper?.dispose(); pc?.dispose()
        localVideo.value?.dispose(); localAudio?.dispose()
        videoSource?.dispose(); audioSource?.dispose(); factory.dispose(); eglBase.release()
        try {
            // Routing is undone the same way it was set: the communication device is cleared on
            // Android 12+, and SCO and speakerphone are turned off on earlier versions.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice()
            } else {
                audioManager.isBluetoothScoOn = false
                audioManager.stopBluetoothSco()
                audioManager.isSpeakerphoneOn = false
            }
        } catch (_: Throwable) { }
        // Undoes the communication mode that start set.
        audioManager.mode = AudioManager.MODE_NORMAL
    }

    companion object {
        private const val TAG = "CallSession"
        /**
         * Called from init before the factory builder is used.
         */
        private fun initWebRtc(context: Context) {
            WebRtc.ensure(context)
        }
    }
}
