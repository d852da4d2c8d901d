/*
 * Runs peer discovery, text chat and raw-audio voice calls over Nearby Connections from a single
 * shared singleton. start() advertises and discovers at the same time, and discovery callbacks
 * fill peers. Connection requests pass through lifecycle: endpoints this side asked for are
 * accepted automatically, and the rest wait in request until accept() or reject() is called. Byte
 * payloads carry a one-byte type tag followed by UTF-8 text, which is either a chat message or a
 * call-signaling command, while stream payloads carry the remote microphone. Calls move from
 * OUTGOING or INCOMING to ACTIVE through CALL, ACCEPT, END and BUSY commands, and the state is
 * shared between Nearby callbacks, main-looper retries and two audio threads.
 */
package com.tallenia.talk.nearby

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import java.io.PipedInputStream
import java.io.PipedOutputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Peer messaging and voice calls over Google Nearby Connections (P2P_CLUSTER).
 *
 * Every device advertises and discovers at the same time.  An incoming
 * connection that we did not ask for is shown as a [Request] and must be
 * accepted by the user.
 */
object NearbyChat {

    /**
     * Both devices must advertise and discover under the same service id to see each other.
     */
    private const val SERVICE_ID = "com.tallenia.talk.nearby"
    /**
     * P2P_CLUSTER allows many-to-many connections, so several peers can be connected at once.
     */
    private val STRATEGY = Strategy.P2P_CLUSTER

    /**
     * One entry in peers, keyed by endpoint id. connecting is true while this side's request is in
     * flight, and is cleared on a result or on a final failure.
     */
    data class Peer(
        val id: String,
        val name: String,
        val connected: Boolean,
        val connecting: Boolean = false,
    )

    /**
     * mine is true for sent messages, and time is epoch milliseconds taken when the message is
     * added locally.
     */
    data class Msg(val peerId: String, val text: String, val mine: Boolean, val time: Long)
    /**
     * code holds the authentication digits that both phones display for the same connection.
     */
    data class Request(val id: String, val name: String, val code: String)

    val peers = MutableStateFlow<Map<String, Peer>>(emptyMap())
    /**
     * The history is only ever appended to, and stop() leaves it in place.
     */
    val messages = MutableStateFlow<List<Msg>>(emptyList())
    /**
     * Only one pending request is held, so a new incoming request replaces one that has not been
     * answered.
     */
    val request = MutableStateFlow<Request?>(null)
    val running = MutableStateFlow(false)
    val error = MutableStateFlow<String?>(null)

    /**
     * The client is null before start() and after stop(), and most methods return early in that
     * state.
     */
    private var client: ConnectionsClient? = null
    private var myName = ""
    /**
     * Membership decides auto-accept in onConnectionInitiated. Entries are removed on a connection
     * result, on a final failure or by stop().
     */
    private val initiatedByMe = mutableSetOf<String>()
    /**
     * stop() does not clear this map either, so call and result handlers can still find a name
     * after a peer is dropped from peers.
     */
    private val names = mutableMapOf<String, String>() // endpointId -> name, even after lost

    /**
     * The running guard makes a repeated call a no-op. running becomes true before either task
     * completes, so a failure shows up only through error.
     */
    fun start(context: Context, name: String) {
        if (running.value) return
        myName = name
        error.value = null
        // The context is kept so that call audio routing can reach AudioManager later.
        appContext = context.applicationContext
        val cl = Nearby.getConnectionsClient(context.applicationContext).also { client = it }
        // The advertised name is what other devices receive as endpointName.
        cl.startAdvertising(
            name,
            SERVICE_ID,
            lifecycle,
            AdvertisingOptions.Builder().setStrategy(STRATEGY).build(),
        ).addOnFailureListener { error.value = "مش قادر أظهر للناس اللي حواليك: ${it.message}" }

        cl.startDiscovery(
            SERVICE_ID,
            discovery,
            DiscoveryOptions.Builder().setStrategy(STRATEGY).build(),
        ).addOnFailureListener { error.value = "مش قادر أدوّر على الناس اللي حواليك: ${it.message}" }

        running.value = true
    }

    /**
     * An active call is torn down locally without sending END. Messages and names survive; peers,
     * request and initiatedByMe are reset.
     */
    fun stop() {
        if (call.value != null) { stopAudio(); call.value = null }
        client?.apply {
            stopAdvertising()
            stopDiscovery()
            stopAllEndpoints()
        }
        client = null
        running.value = false
        peers.value = emptyMap()
        request.value = null
        initiatedByMe.clear()
    }

    // ── connections ───────────────────────────────────────────────────

    /** Ask to connect to a peer the radios already found.  A failed
     *  request is retried a few times after a short random delay. */
    fun connect(id: String, attempt: Int = 0) {
        val cl = client ?: return
        // The id is added before the request goes out, so onConnectionInitiated treats the
        // resulting handshake as ours and accepts it.
        initiatedByMe.add(id)
        // The connecting flag is set only when the peer is already known, and unknown ids are not
        // added to the map.
        peers.update {
            it[id]?.let { p -> it + (id to p.copy(connecting = true)) } ?: it
        }
        cl.requestConnection(myName, id, lifecycle)
            .addOnFailureListener { e ->
                // status 8003: a connection to this endpoint already exists
                val alreadyConnected = (e as? ApiException)?.statusCode == 8003
                if (alreadyConnected) {
                    // The peer is marked connected straight away instead of waiting for
                    // onConnectionResult.
                    peers.update {
                        it[id]?.let { p ->
                            it + (id to p.copy(connecting = false, connected = true))
                        } ?: it
                    }
                    error.value = null
                } else if (attempt < 4 && client != null) {
                    // retry with a little jitter
                    val delayMs = (300L..1500L).random()
                    // Attempts are numbered 0 to 4, which allows up to five requests. For example,
                    // a failure on attempt 3 schedules attempt 4 after 300–1500 ms, and a failure
                    // on attempt 4 falls to the final branch.
                    Handler(Looper.getMainLooper()).postDelayed({
                        // peer may have connected via THEIR request meanwhile
                        if (peers.value[id]?.connected == true) return@postDelayed
                        // If stop() ran during the delay, the retry finds client null and returns.
                        connect(id, attempt + 1)
                    }, delayMs)
                } else {
                    // The id is dropped so that a later request from this peer goes to the dialog
                    // instead of being auto-accepted.
                    initiatedByMe.remove(id)
                    peers.update {
                        it[id]?.let { p -> it + (id to p.copy(connecting = false)) } ?: it
                    }
                    // No error is shown if the peer connected meanwhile through its own request.
                    if (peers.value[id]?.connected != true) {
                        error.value = "الاتصال فشل، جرّب تاني"
                    }
                }
            }
    }

    fun accept(id: String) {
        client?.acceptConnection(id, payloadCallback)
        // The dialog is cleared only when it shows this id, so accepting another endpoint leaves
        // an unrelated pending request visible.
        request.value.takeIf { it?.id == id }?.let { request.value = null }
    }

    fun reject(id: String) {
        client?.rejectConnection(id)
        request.value.takeIf { it?.id == id }?.let { request.value = null }
    }

    fun disconnect(id: String) {
        client?.disconnectFromEndpoint(id)
        // Local state is updated right away, without waiting for a callback.
        peers.update { it[id]?.let { p -> it + (id to p.copy(connected = false)) } ?: it }
    }

    fun send(id: String, text: String) {
        // The cap counts characters, not bytes. For example, "  hi " becomes "hi" and is sent as
        // the bytes [0, 'h', 'i'].
        val clean = text.trim().take(MAX_TEXT)
        if (clean.isEmpty()) return
        val cl = client ?: return
        cl.sendPayload(id, Payload.fromBytes(byteArrayOf(TYPE_TEXT) + clean.toByteArray(Charsets.UTF_8)))
            .addOnFailureListener { error.value = "الرسالة موصلتش" }
        // The message is added to history immediately, even if delivery fails later; a failure
        // only sets error.
        messages.update { it + Msg(id, clean, mine = true, time = System.currentTimeMillis()) }
    }

    // ── callbacks ─────────────────────────────────────────────────────

    private val discovery = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(id: String, info: DiscoveredEndpointInfo) {
            names[id] = info.endpointName
            // An existing peer keeps its connected and connecting flags and only gets the
            // refreshed name.
            peers.update { it + (id to (it[id]?.copy(name = info.endpointName)
                ?: Peer(id, info.endpointName, connected = false))) }
        }

        override fun onEndpointLost(id: String) {
            peers.update {
                // Connected peers stay listed when the radio loses sight of them; all others are
                // removed.
                if (it[id]?.connected == true) it else it - id
            }
        }
    }

    private val lifecycle = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(id: String, info: ConnectionInfo) {
            names[id] = info.endpointName
            // An endpoint this side requested is accepted directly, while anything else waits for
            // the user's accept() or reject().
            if (id in initiatedByMe) {
                // we asked first — just accept automatically
                client?.acceptConnection(id, payloadCallback)
            } else {
                // they asked us — show the request dialog with the code both phones show; the dialog IS the gate
                request.value = Request(id, info.endpointName, info.authenticationDigits)
            }
        }

        override fun onConnectionResult(id: String, result: ConnectionResolution) {
            initiatedByMe.remove(id)
            val connected = result.status.isSuccess
            peers.update {
                val name = names[id] ?: it[id]?.name ?: "?"
                // The Peer is rebuilt from scratch, so connecting is reset. The name comes from
                // names first, then the existing entry, then "?".
                it + (id to Peer(id, name, connected = connected))
            }
            if (connected) error.value = null
        }

        override fun onDisconnected(id: String) {
            // A call with this peer is ended locally, since no END will arrive from it.
            if (call.value?.peerId == id) { stopAudio(); call.value = null }
            peers.update { it[id]?.let { p -> it + (id to p.copy(connected = false)) } ?: it }
        }
    }

    private val payloadCallback = object : PayloadCallback() {
        override fun onPayloadReceived(id: String, payload: Payload) {
            when (payload.type) {
                Payload.Type.BYTES -> {
                    val raw = payload.asBytes() ?: return
                    if (raw.isEmpty()) return
                    // The text is decoded before the tag is checked. For example, [1, 'E', 'N',
                    // 'D'] yields "END" for onCallControl, and a one-byte payload yields an empty
                    // string. Unknown tags are ignored.
                    val text = String(raw, 1, raw.size - 1, Charsets.UTF_8)
                    when (raw[0]) {
                        TYPE_TEXT -> messages.update {
                            it + Msg(id, text.take(MAX_TEXT), mine = false, time = System.currentTimeMillis())
                        }
                        TYPE_CONTROL -> onCallControl(id, text)
                    }
                }
                // the other side's voice stream — play it
                Payload.Type.STREAM -> onIncomingAudio(id, payload)
            }
        }
        // Transfer progress is ignored for both chat messages and audio streams.
        override fun onPayloadTransferUpdate(id: String, update: PayloadTransferUpdate) {}
    }

    // ── audio calls ───────────────────────────────────────────────────
    //
    // Raw 16 kHz mono PCM over a stream payload, no codec.

    private const val MAX_TEXT = 4000

    /** First byte of a bytes payload: 0 = chat text, 1 = call signaling. */
    private const val TYPE_TEXT: Byte = 0
    private const val TYPE_CONTROL: Byte = 1

    /**
     * At most one call exists at a time. muted mirrors the private muted flag.
     */
    data class CallState(
        val peerId: String,
        val peerName: String,
        val status: CallStatus,
        val muted: Boolean = false,
    )

    /**
     * OUTGOING lasts from startCall until the peer sends ACCEPT. INCOMING lasts from the peer's
     * CALL until acceptCall. ACTIVE means the local microphone stream has been started.
     */
    enum class CallStatus { OUTGOING, INCOMING, ACTIVE }

    /**
     * A null value means there is no call.
     */
    val call = MutableStateFlow<CallState?>(null)
    /** true = loudspeaker (room), false = earpiece (private). */
    val speakerOn = MutableStateFlow(false)

    private const val SAMPLE_RATE = 16000
    /**
     * At 16 kHz, 16-bit mono audio is 32,000 bytes per second, so 2048 bytes is 1024 samples,
     * about 64 ms.
     */
    private const val BUF = 2048

    /**
     * These flags are written from callbacks or the UI and read inside the audio thread loops, so
     * they are marked volatile.
     */
    @Volatile private var recording = false
    @Volatile private var playing = false
    @Volatile private var muted = false
    @Volatile private var recordThread: Thread? = null
    @Volatile private var playThread: Thread? = null
    /**
     * This is the write end of the microphone pipe. It is closed by stopAudio and by the
     * recorder's finally block.
     */
    private var pipeOut: PipedOutputStream? = null

    /**
     * Call state is set before CALL is sent, and the peer's connection is not checked. Only
     * ACCEPT, END, BUSY, a disconnect or stop() moves the call on from OUTGOING.
     */
    fun startCall(id: String) {
        if (call.value != null) return
        val name = names[id] ?: peers.value[id]?.name ?: "?"
        call.value = CallState(id, name, CallStatus.OUTGOING)
        sendControl(id, "CALL")
    }

    fun acceptCall() {
        val c = call.value ?: return
        if (c.status != CallStatus.INCOMING) return
        // ACCEPT goes out before local audio starts. The caller starts its own audio on receiving
        // it, so each side sends its own stream.
        sendControl(c.peerId, "ACCEPT")
        call.value = c.copy(status = CallStatus.ACTIVE)
        startAudio(c.peerId)
    }

    fun endCall() {
        val c = call.value ?: return
        // This path also handles failures, both from the recorder thread and from a failed stream
        // send.
        sendControl(c.peerId, "END")
        stopAudio()
        call.value = null
    }

    fun toggleMute() {
        // The flag flips even without a call, but startAudio resets it to false at the start of
        // each call.
        muted = !muted
        call.update { it?.copy(muted = muted) }
    }

    fun toggleSpeaker() {
        val ctx = appContext ?: return
        val am = ctx.getSystemService(AudioManager::class.java) ?: return
        val wantSpeaker = !speakerOn.value
        // speakerOn is updated only if no exception is thrown. On S and later, the chosen built-in
        // device is applied only when it is listed.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val type = if (wantSpeaker) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                val device = am.availableCommunicationDevices.firstOrNull { it.type == type }
                if (device != null) am.setCommunicationDevice(device)
            } else {
                @Suppress("DEPRECATION")
                am.isSpeakerphoneOn = wantSpeaker
            }
            speakerOn.value = wantSpeaker
        }
    }

    /**
     * This is null until start(), and while it is null audio-routing calls do nothing.
     */
    private var appContext: Context? = null

    private fun onCallControl(peerId: String, cmd: String) {
        when (cmd) {
            "CALL" -> {
                // A second caller receives BUSY, and the current call is left untouched.
                if (call.value != null) { sendControl(peerId, "BUSY"); return }
                val name = names[peerId] ?: peers.value[peerId]?.name ?: "?"
                call.value = CallState(peerId, name, CallStatus.INCOMING)
            }
            "ACCEPT" -> call.value?.let { c ->
                if (c.peerId == peerId && c.status == CallStatus.OUTGOING) {
                    call.value = c.copy(status = CallStatus.ACTIVE)
                    startAudio(peerId)
                }
            }
            "END", "BUSY" -> call.value?.takeIf { it.peerId == peerId }?.let {
                stopAudio()
                call.value = null
            }
        }
    }

    /**
     * Only the sending direction starts here. Playback begins when the peer's stream arrives in
     * onIncomingAudio.
     */
    private fun startAudio(peerId: String) {
        val cl = client ?: return
        muted = false
        setCallAudioMode(true)

        // mic → pipe → network
        val out = PipedOutputStream()
        // A 64 KiB pipe holds about 2 seconds of audio at 32,000 bytes per second. Writes block
        // when the network side stops reading.
        val payloadStream = PipedInputStream(out, 64 * 1024)
        pipeOut = out
        recording = true
        recordThread = Thread {
            val minBuf = AudioRecord.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            )
            val record = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf, BUF),
            )
            val buf = ByteArray(BUF)
            val silence = ByteArray(BUF)
            try {
                record.startRecording()
                while (recording) {
                    val read = record.read(buf, 0, buf.size)
                    // The recorder keeps reading while muted and writes zeros of the same length,
                    // so the stream keeps its timing.
                    if (read > 0) out.write(if (muted) silence else buf, 0, read)
                }
            } catch (e: IllegalStateException) {
                // the mic would not start (e.g. no permission): say so and end the call
                Handler(Looper.getMainLooper()).post { error.value = "المايك مش شغال: ${e.message}"; endCall() }
            } catch (_: Exception) {
            } finally {
                // Closing out ends the pipe, which finishes the stream payload on the reading
                // side.
                runCatching { record.stop() }
                runCatching { record.release() }
                runCatching { out.close() }
            }
        }.also { it.start() }

        // Nearby reads the pipe's input end and sends it as one stream payload.
        cl.sendPayload(peerId, Payload.fromStream(payloadStream))
            .addOnFailureListener { endCall() }
    }

    private fun onIncomingAudio(peerId: String, payload: Payload) {
        val stream = payload.asStream()?.asInputStream() ?: return
        val c = call.value
        // A stream that does not belong to the active call with this peer is closed and dropped.
        if (c == null || c.peerId != peerId || c.status != CallStatus.ACTIVE) {
            runCatching { stream.close() }
            return
        }
        playing = true
        playThread = Thread {
            val minOut = AudioTrack.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
            )
            val track = AudioTrack(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
                maxOf(minOut, BUF),
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE,
            )
            val buf = ByteArray(BUF)
            try {
                track.play()
                // The loop ends when playing is false, at end of stream (-1), or on an exception.
                // A blocked read delays the exit until data arrives or the stream closes.
                while (playing) {
                    val read = stream.read(buf)
                    if (read < 0) break
                    if (read > 0) track.write(buf, 0, read)
                }
            } catch (_: Exception) {
            } finally {
                runCatching { track.stop() }
                runCatching { track.release() }
                runCatching { stream.close() }
            }
        }.also { it.start() }
    }

    /**
     * The flags let both loops exit on their next pass. The threads are not joined; only the
     * references are dropped.
     */
    private fun stopAudio() {
        recording = false
        playing = false
        runCatching { pipeOut?.close() }
        pipeOut = null
        recordThread = null
        playThread = null
        setCallAudioMode(false)
    }

    private fun setCallAudioMode(inCall: Boolean) {
        val ctx = appContext ?: return
        val am = ctx.getSystemService(AudioManager::class.java) ?: return
        runCatching {
            if (inCall) {
                am.mode = AudioManager.MODE_IN_COMMUNICATION
                // calls start on the earpiece — user can flip the loudspeaker
                am.isSpeakerphoneOn = false
                speakerOn.value = false
            } else {
                am.mode = AudioManager.MODE_NORMAL
                // Leaving a call resets speakerOn too, so the next call starts from the earpiece
                // state.
                speakerOn.value = false
            }
        }
    }

    private fun sendControl(peerId: String, cmd: String) {
        val cl = client ?: return
        // Sending is fire-and-forget with no failure listener. For example, "ACCEPT" goes out as
        // [1, 'A', 'C', 'C', 'E', 'P', 'T'].
        cl.sendPayload(peerId, Payload.fromBytes(byteArrayOf(TYPE_CONTROL) + cmd.toByteArray(Charsets.UTF_8)))
    }

}
