/*
 * Runs one 1:1 voice or video call screen. The activity reads the call id, peer name, video flag
 * and direction from its intent, then gives the CallScreen composable a shared StateFlow of the
 * CallSession. An incoming call first rings and waits for an answer, while an outgoing call counts
 * as accepted from the start. Once a call is accepted, the screen asks for permissions and onStart
 * creates the session and starts CallService. Every way out goes through onEnd, which closes the
 * session and service once and finishes the activity. CallControls reads the session's audio route
 * and Bluetooth flows and cycles the output.
 */
package com.tallenia.talk.call

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tallenia.talk.data.Server
import com.tallenia.talk.push.Notifications
import com.tallenia.talk.ui.Avatar
import com.tallenia.talk.ui.I18n
import com.tallenia.talk.ui.QuickChatTheme
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The 1:1 call: rings or calls out, then hosts one [CallSession], closed once when the call ends. */
class CallActivity : ComponentActivity() {
    /**
     * Null until the permissions are granted and onStart builds the session. CallScreen collects
     * it, so the video and the in-call controls appear when it is set.
     */
    private val flow = MutableStateFlow<CallSession?>(null)
    /**
     * Makes close idempotent: onEnd and onDestroy both call it, and the session and service must
     * be shut down only once.
     */
    private var closed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val callId = intent.getStringExtra(EXTRA_ID).orEmpty()
        val peerName = intent.getStringExtra(EXTRA_NAME).orEmpty()
        val video = intent.getBooleanExtra(EXTRA_VIDEO, false)
        val outgoing = intent.getBooleanExtra(EXTRA_OUTGOING, false)
        // Read by Notifications.showIncomingCall, which shows no ringing notification while this
        // is non-null. It is cleared in onDestroy.
        activeCallId = callId
        // The ringing notification is posted with the call id as its tag and 0 as its id, so
        // opening the call removes it.
        Notifications.cancelCall(this, callId)
        setContent {
            QuickChatTheme {
                CallScreen(callId, peerName, video, outgoing, flow,
                    onStart = {
                        if (flow.value == null) {
                            // The null check keeps a repeated permission result from creating a
                            // second session. The session is started before the service.
                            flow.value = CallSession(this, callId, isCaller = outgoing, video = video).also { it.start() }
                            CallService.start(this, callId, peerName, video)
                        }
                    },
                    onEnd = { close(); finish() })
            }
        }
    }

    private fun close() {
        if (closed) return
        closed = true
        flow.value?.close()
        CallService.stop(this)
    }

    /**
     * Calls close as well, so leaving the activity without onEnd still ends the session and the
     * service.
     */
    override fun onDestroy() {
        close()
        activeCallId = null
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_ID = "callId"
        private const val EXTRA_NAME = "peerName"
        private const val EXTRA_VIDEO = "video"
        private const val EXTRA_OUTGOING = "outgoing"
        /**
         * Volatile: a write here is seen at once by any thread that reads it.
         */
        @Volatile var activeCallId: String? = null

        /**
         * Also used by Notifications for the ringing and ongoing-call notifications, in both cases
         * with outgoing = false.
         */
        fun intent(context: Context, callId: String, outgoing: Boolean, video: Boolean, peerName: String): Intent =
            Intent(context, CallActivity::class.java).putExtra(EXTRA_ID, callId).putExtra(EXTRA_NAME, peerName)
                .putExtra(EXTRA_VIDEO, video).putExtra(EXTRA_OUTGOING, outgoing)

        fun start(context: Context, callId: String, outgoing: Boolean, video: Boolean, peerName: String) {
            val i = intent(context, callId, outgoing, video, peerName)
            // Starting an activity from a non-Activity context, such as a service or receiver,
            // needs FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(i)
        }
    }
}

/**
 * Drives the call UI from the session's flows and the call record's status: ringing alerts, the
 * permission request, the ring-back tone, peer hang-up, the video layout and the buttons.
 */
@Composable
private fun CallScreen(
    callId: String, peerName: String, video: Boolean, outgoing: Boolean,
    flow: StateFlow<CallSession?>, onStart: () -> Unit, onEnd: () -> Unit,
) {
    val s = I18n.current
    val ctx = LocalContext.current
    val session by flow.collectAsState()
    // rememberSaveable keeps an answered call answered across recreation. The starting value
    // decides both whether the phone rings and which status hangUp writes.
    var accepted by rememberSaveable { mutableStateOf(outgoing) }
    var muted by remember { mutableStateOf(false) }
    var camOn by remember { mutableStateOf(true) }
    var showLocal by remember { mutableStateOf(true) }
    // The status of the call record, null until its flow emits. remember keeps the same flow
    // across recompositions.
    val status = remember { Calls.call(callId) }.collectAsState(null).value?.status
    // A constant false flow lets connected and remoteMirror be collected before the session
    // exists.
    val none = remember { MutableStateFlow(false) }
    val connected by (session?.connected ?: none).collectAsState()
    val remoteMirror by (session?.remoteMirror ?: none).collectAsState()
    val localVideo = session?.localVideo?.collectAsState()?.value
    val remoteVideo = session?.remoteVideo?.collectAsState()?.value
    // Declining, cancelling before an answer and hanging up each leave their own status.
    val hangUp = {
        Calls.setStatus(callId, if (!accepted) "declined" else if (outgoing && status == "ringing") "cancelled" else "ended")
        onEnd()
    }

    // Ringtone and vibration while an incoming call is not answered.
    DisposableEffect(accepted) {
        // A holder filled inside runCatching and handed to AlertStopper, which must be the
        // effect's DisposableEffectResult. It stays empty when nothing rang.
        val rt = Ref.ObjectRef<Ringtone?>()
        // runCatching keeps a missing ringtone or vibrator from crashing the screen. The waveform
        // 0, 700, 900 with repeat index 0 means no delay, 700 ms on and 900 ms off, repeated from
        // the start.
        if (!outgoing && !accepted) runCatching {
            rt.element = RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            rt.element?.play()
            ctx.getSystemService(Vibrator::class.java)?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 700, 900), 0))
        }
        AlertStopper(this, rt, ctx)
    }
    // The microphone is always requested, the camera only for video, and BLUETOOTH_CONNECT only on
    // Android 12 (S) and later.
    val perms = buildList {
        add(Manifest.permission.RECORD_AUDIO)
        if (video) add(Manifest.permission.CAMERA)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(Manifest.permission.BLUETOOTH_CONNECT)
    }.toTypedArray()
    // Bluetooth is left out of the check, so refusing it still starts the call; any other refusal
    // hangs up. For example, an accepted outgoing video call whose camera is denied while its
    // status is ringing is set to cancelled.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.filterKeys { it != Manifest.permission.BLUETOOTH_CONNECT }.values.all { it }) onStart() else hangUp()
    }
    // Runs when the call is answered, or at once for an outgoing call. The granted result reaches
    // onStart.
    LaunchedEffect(accepted) { if (accepted) permLauncher.launch(perms) }
    // Ring-back tone for the caller until the media path is up.
    LaunchedEffect(outgoing, connected) {
        // Does nothing for the callee. When connected turns true, the effect restarts and returns
        // here, which cancels the old loop.
        if (!outgoing || connected) return@LaunchedEffect
        // Volume 90 on the 0–100 scale, played on the voice-call stream. If the generator can't be
        // created it is null, and the loop only waits.
        val tg = runCatching { ToneGenerator(AudioManager.STREAM_VOICE_CALL, 90) }.getOrNull()
        try {
            // Plays a 2-second tone every 2 seconds. The loop ends only by cancellation, and
            // finally then stops and releases the generator.
            while (true) { runCatching { tg?.startTone(ToneGenerator.TONE_SUP_RINGTONE, 2000) }; delay(2000) }
        } finally { runCatching { tg?.stopTone() }; runCatching { tg?.release() } }
    }
    // Runs each time connected becomes true in a video call.
    LaunchedEffect(connected) { if (connected && video) session?.sendMirror(true) }
    // The other side ended, declined or cancelled: the call's topic carries no data any more.
    LaunchedEffect(callId) { Server.subscribe("call:$callId").collect(HangUpCollector(onEnd)) }

    Box(Modifier.fillMaxSize().background(Color(0xFF101418))) {
        val sess = session
        // Video appears only with a session and a live connection. The remote stream fills the
        // screen, and the local preview sits in a 110×150 dp top-end tile, always mirrored.
        if (video && sess != null && connected) {
            // key discards and rebuilds the remote view when remoteMirror changes, instead of
            // updating it in place.
            if (remoteVideo != null) key(remoteMirror) { GroupVideoView(remoteVideo, sess.eglBase, remoteMirror, Modifier.fillMaxSize()) }
            if (showLocal && localVideo != null) GroupVideoView(localVideo, sess.eglBase, true,
                Modifier.systemBarsPadding().padding(16.dp).size(110.dp, 150.dp).align(Alignment.TopEnd))
        }
        Column(Modifier.fillMaxSize().systemBarsPadding().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(48.dp))
            // The avatar stands in for the picture until a video call connects.
            if (!video || !connected) Avatar(peerName, 110.dp)
            Spacer(Modifier.height(16.dp))
            Text(peerName, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(6.dp))
            // Checked in order: unanswered, connected, then the record's status. For example, an
            // outgoing call not yet connected whose status is ringing shows ringingStatus, and
            // before any status arrives it shows connecting.
            Text(when {
                !accepted -> if (video) s.incomingVideo else s.incomingVoice
                connected -> if (video) s.videoCall else s.voiceCall
                status == "ringing" -> s.ringingStatus
                else -> s.connecting
            }, color = Color.White.copy(alpha = 0.8f))
            Spacer(Modifier.weight(1f))
            if (!accepted) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                RoundBtn(Icons.Filled.CallEnd, Color(0xFFE53935), s.callDecline, hangUp)
                RoundBtn(if (video) Icons.Filled.Videocam else Icons.Filled.Call, Color(0xFF43A047), s.callAnswer) {
                    // Setting accepted stops the ringing effect and starts the permission request
                    // through LaunchedEffect(accepted).
                    Calls.setStatus(callId, "accepted"); accepted = true
                }
            } else {
                // Each toggle flips the local state first and then passes the new value to the
                // session.
                if (sess != null) CallControls(sess, video, muted, camOn, showLocal,
                    { muted = !muted; sess.setMuted(muted) }, { camOn = !camOn; sess.setCameraOn(camOn) }, { showLocal = !showLocal })
                Spacer(Modifier.height(20.dp))
                RoundBtn(Icons.Filled.CallEnd, Color(0xFFE53935), s.hangUp, hangUp)
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}

@Composable
private fun CallControls(
    session: CallSession, video: Boolean, muted: Boolean, camOn: Boolean, showLocal: Boolean,
    onMute: () -> Unit, onCamera: () -> Unit, onPreview: () -> Unit,
) {
    val s = I18n.current
    // The route and Bluetooth presence come from the session, and a change recomposes these
    // controls.
    val route by session.audioRoute.collectAsState()
    val bt by session.bluetoothAvailable.collectAsState()
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
        Toggle(if (muted) Icons.Filled.MicOff else Icons.Filled.Mic, muted, s.mute, onMute)
        // Speaker → earpiece → Bluetooth (when present) → speaker.
        val routes = listOfNotNull(CallSession.AudioRoute.SPEAKER, CallSession.AudioRoute.EARPIECE,
            CallSession.AudioRoute.BLUETOOTH.takeIf { bt })
        val (icon, label) = when (route) {
            CallSession.AudioRoute.BLUETOOTH -> Icons.Filled.Bluetooth to s.outBluetooth
            CallSession.AudioRoute.SPEAKER -> Icons.AutoMirrored.Filled.VolumeUp to s.outSpeaker
            CallSession.AudioRoute.EARPIECE -> Icons.Filled.PhoneInTalk to s.outEarpiece
        }
        // Shown as on for any route except the earpiece.
        Toggle(icon, route != CallSession.AudioRoute.EARPIECE, label) {
            // A current route missing from the list gives index -1, which is raised to 0. Example:
            // with routes SPEAKER, EARPIECE, BLUETOOTH and route EARPIECE, (1+1)%3 = 2 picks
            // BLUETOOTH. With route BLUETOOTH and Bluetooth gone, (0+1)%2 = 1 picks EARPIECE.
            session.setRoute(routes[(routes.indexOf(route).coerceAtLeast(0) + 1) % routes.size])
        }
        // The camera, flip and preview toggles exist only in video calls.
        if (video) {
            Toggle(if (camOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff, !camOn, s.camera, onCamera)
            Toggle(Icons.Filled.Cameraswitch, false, s.flip) { session.switchCamera() }
            Toggle(Icons.Filled.PersonOff, !showLocal, if (showLocal) s.hideMyVideo else s.showMyVideo, onPreview)
        }
    }
}
