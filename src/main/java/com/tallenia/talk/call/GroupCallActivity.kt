/*
 * Runs a group call as a Compose screen hosted by an Activity that keeps the call session in one
 * StateFlow, null until the call starts. The Activity reads the room, title and call type from its
 * intent and renders GroupCallScreen. That screen waits for "answer" on an incoming call, or goes
 * straight on for an outgoing one, then asks for permissions; granting them calls onStart, which
 * creates and starts the session and the call service. CallGrid and GroupControls read that
 * session's flows to draw tiles and to drive mute, audio route and camera. The session's ended
 * flag, a room cancel event or the hang-up button all lead to onHangUp, which closes the session,
 * stops the service and finishes the Activity.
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
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.tallenia.talk.data.Auth
import com.tallenia.talk.data.Server
import com.tallenia.talk.push.Notifications
import com.tallenia.talk.ui.Avatar
import com.tallenia.talk.ui.I18n
import com.tallenia.talk.ui.QuickChatTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Экран группового звонка.
 *  - Сетка участников: свой участник всегда первый; 1 колонка при ≤1 участнике, 2 при ≤4, иначе 3.
 *  - Входящий: рингтон и вибрация до «Принять»; отмену слушаем в канале `room:<id>`.
 *  - Исходящий: гудок ожидания, пока никто кроме меня не присоединился.
 *  - Кнопка вывода звука по кругу переключает динамик / трубку / Bluetooth.
 *  - Кнопка «добавить участников» открывает диалог со списком кандидатов.
 */
@Composable
fun GroupCallScreen(
    roomId: String,
    title: String,
    video: Boolean,
    incoming: Boolean,
    localUid: String,
    flow: StateFlow<GroupCallSession?>,
    onStart: () -> Unit,
    onHangUp: () -> Unit,
    onBack: () -> Unit = {},
    reconnecting: StateFlow<Boolean>? = null
) {
    val s = I18n.current
    val ctxBase = LocalContext.current
    val session by flow.collectAsState()
    // Для входящего — ждём «Принять»; для исходящего стартуем сразу.
    var accepted by rememberSaveable { mutableStateOf(!incoming) }
    var showMembers by remember { mutableStateOf(false) }
    // Each pair is (uid, label): first is compared with Auth.uid and passed to reInvite, second is
    // the text shown in the dialog row.
    var membersList by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val scope = rememberCoroutineScope()
    // Пока сессии нет — локальная заглушка вместо её флага завершения.
    val callEnded = session?.ended ?: remember { MutableStateFlow(false) }
    val endedState by callEnded.collectAsState()
    val parts = (session?.participants ?: remember { MutableStateFlow<List<Participant>>(emptyList()) })
        .collectAsState().value
    val connected = (session?.connected ?: remember { MutableStateFlow(emptySet<String>()) })
        .collectAsState().value
    // Присоединился ли к звонку хоть кто-то кроме меня.
    val othersJoined = remember { mutableStateOf(false) }
    // A null reconnecting flow counts as not reconnecting, so the controls stay visible.
    val reconnectingState = reconnecting?.collectAsState()?.value ?: false

    // Рингтон и вибрация только для входящего, пока не приняли.
    DisposableEffect(accepted) {
        // Keyed on accepted, so pressing "answer" disposes this run, stopping the ringtone and
        // cancelling vibration; the rerun with accepted true starts nothing.
        var ringtone: Ringtone? = null
        if (incoming && !accepted) {
            // Any failure, such as no default ringtone, is swallowed so the incoming screen still
            // shows without sound or vibration.
            runCatching {
                ringtone = RingtoneManager.getRingtone(ctxBase, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                ringtone?.play()
                val v = ctxBase.getSystemService(Vibrator::class.java)
                // The timings are 0 ms wait, 700 ms on and 900 ms off; repeat index 0 loops from
                // the start until cancel() in onDispose.
                v?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 700, 900), 0))
            }
        }
        onDispose { runCatching { ringtone?.stop(); ctxBase.getSystemService(Vibrator::class.java)?.cancel() } }
    }

    // Audio is always requested, camera only for video calls, and BLUETOOTH_CONNECT only on API 31
    // (S) and above.
    val perms = buildList {
        add(Manifest.permission.RECORD_AUDIO)
        if (video) add(Manifest.permission.CAMERA)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(Manifest.permission.BLUETOOTH_CONNECT)
    }.toTypedArray()
    // Only the Bluetooth answer is dropped before checking, so refusing it still lets the call
    // start. If any other permission is denied, for example the camera on a video call, the screen
    // hangs up.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val required = result.filterKeys { it != Manifest.permission.BLUETOOTH_CONNECT }
        if (required.values.all { it }) onStart() else onHangUp()
    }
    // For an outgoing call accepted starts true, so the request fires on first composition.
    // Repeated onStart calls create nothing once the Activity's flow already holds a session.
    LaunchedEffect(accepted) { if (accepted) permLauncher.launch(perms) }

    // Закрываем экран, когда сессия завершена.
    LaunchedEffect(endedState) {
        if (endedState) onHangUp()
    }
    // Кто-то кроме меня в звонке: есть WebRTC-связь (connected) либо в participants есть чужой uid.
    LaunchedEffect(parts, connected) {
        // Any WebRTC connection counts as someone else present; with none, a participant whose uid
        // differs from Auth.uid is needed. The flag is only ever set to true here, never cleared.
        val distinctOthers = if (connected.isEmpty()) parts.any { it.uid != Auth.uid } else true
        if (distinctOthers) othersJoined.value = true
    }

    // ─── Hold-tone у звонящего пока второй не присоединился ───────────────
    val outgoing = !incoming && accepted
    val joined = othersJoined.value
    LaunchedEffect(outgoing, joined) {
        // The effect restarts when joined flips to true, so the running loop is cancelled inside
        // delay and the finally block stops and releases the generator.
        if (!outgoing || joined) return@LaunchedEffect
        // The volume is 90 on ToneGenerator's 0..100 scale. If construction throws, tg stays null
        // and the loop only waits.
        val tg = runCatching { ToneGenerator(AudioManager.STREAM_VOICE_CALL, 90) }.getOrNull()
        try {
            while (true) {
                // Each tone lasts 2000 ms and the loop waits 2000 ms, so the tones run back to
                // back.
                runCatching { tg?.startTone(ToneGenerator.TONE_SUP_RINGTONE, 2000) }
                delay(2000)
            }
        } finally {
            runCatching { tg?.stopTone() }
            runCatching { tg?.release() }
        }
    }

    // Следим за событиями room, чтобы получить «кто-то отменил вызов» и завершить у callee.
    LaunchedEffect(incoming, accepted) {
        // collect suspends until this effect is cancelled, which happens as soon as accepted
        // becomes true. Events with any other op, or with none, are ignored.
        if (incoming && !accepted) {
            Server.subscribe("room:$roomId").collect { ev ->
                when (ev.optString("op")) {
                    "call_ended", "call_rejected" -> onHangUp()
                    else -> {}
                }
            }
        }
    }

    Box(
        Modifier.fillMaxSize().background(Color(0xFF101418)),
        contentAlignment = Alignment.TopStart
    ) {
        // Copied to a local val so the null check smart-casts; the delegated session property
        // cannot be smart-cast.
        val callSession = session
        if (accepted && callSession != null) {
            // The grid is drawn first, and the Column below overlays it inside the same Box.
            CallGrid(callSession, localUid, video)
            // Во время переподключения остаётся только сетка, контролы скрыты.
            if (reconnectingState) {
                // Returning from the Box lambda skips the top bar and controls, leaving only the
                // grid.
                return@Box
            }
            // Верхняя панель (назад, заголовок, кнопка добавить участников).
            Column(Modifier.fillMaxSize().systemBarsPadding().padding(16.dp)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, s.back, tint = Color.White)
                    }
                    Text(
                        title,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f)
                    )
                    // Loads the roster first and then opens the dialog; see loadMembers for the
                    // failure case.
                    IconButton(onClick = {
                        scope.launch { loadMembers(roomId, { membersList = it }, { showMembers = it }) }
                    }) { Icon(Icons.Filled.PersonAdd, s.addMembers, tint = Color.White) }
                }
                // The weighted spacer takes the free height, pushing the controls to the bottom
                // edge.
                Spacer(Modifier.weight(1f))
                GroupControls(callSession, video, onHangUp)
            }
        } else {
            // Ещё не приняли (входящий экран).
            Column(
                Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(64.dp))
                Avatar(title, 110.dp)
                Spacer(Modifier.height(16.dp))
                Text(title, color = Color.White, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.height(6.dp))
                Text(s.groupCall + " · " + if (video) s.incomingVideo else s.incomingVoice,
                    color = Color.White.copy(alpha = 0.8f))
                Spacer(Modifier.weight(1f))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                    // Decline goes through the same onHangUp as a room cancel event.
                    RoundBtn(Icons.Filled.CallEnd, Color(0xFFE53935), s.callDecline, onHangUp)
                    // Setting accepted stops the ringtone, ends the room subscription, requests
                    // permissions and, once a session exists, switches to the grid.
                    RoundBtn(
                        if (video) Icons.Filled.Videocam else Icons.Filled.Call,
                        Color(0xFF43A047), s.callAnswer
                    ) { accepted = true }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    // The list is snapshotted as known for this composition, while removals write back to
    // membersList.
    if (showMembers) {
        val known = membersList
        AlertDialog(
            onDismissRequest = { showMembers = false },
            confirmButton = {
                TextButton(onClick = { showMembers = false }) { Text(s.ok) }
            },
            title = { Text(s.addMembers) },
            text = {
                if (known.isEmpty()) Text(s.membersCount(0))
                else LazyColumn {
                    // reInvite and the removal share one runCatching, so a failed invite leaves
                    // the row in place and shows a toast.
                    items(known.size) { i ->
                        val contact = known[i]
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(contact.second, modifier = Modifier.weight(1f))
                            TextButton(onClick = {
                                scope.launch {
                                    runCatching {
                                        GroupCalls.reInvite(roomId, contact.first)
                                        // Filters the current membersList, not the known snapshot,
                                        // so earlier removals made while the dialog is open are
                                        // kept.
                                        membersList = membersList.filterNot { x -> x.first == contact.first }
                                    }.onFailure {
                                        android.widget.Toast.makeText(ctxBase, s.errGeneric, android.widget.Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }) { Text(s.addMembers) }
                        }
                    }
                }
            }
        )
    }
}

/**
 * A failed roster call becomes an empty list, and the dialog opens anyway showing the zero-members
 * text. The caller's own uid is removed so they cannot invite themselves.
 */
private suspend fun loadMembers(
    roomId: String,
    setList: (List<Pair<String, String>>) -> Unit,
    setShow: (Boolean) -> Unit
) {
    setList(runCatching { GroupCalls.roster(roomId) }.getOrNull().orEmpty().filter { it.first != Auth.uid })
    setShow(true)
}

@Composable
private fun CallGrid(session: GroupCallSession, myUid: String, video: Boolean) {
    // Tiles read the participants, remote video map and local video flows directly from the
    // session.
    val parts by session.participants.collectAsState()
    val remote by session.remoteVideos.collectAsState()
    val localV by session.localVideo.collectAsState()
    // Puts self first, using a nameless placeholder when self is not in the list yet. Example:
    // parts [B, me, C] gives [me, B, C]; an empty parts list gives [placeholder].
    val ordered = remember(parts) {
        val me = parts.firstOrNull { it.uid == myUid } ?: Participant(myUid, "")
        listOf(me) + parts.filter { it.uid != myUid }
    }
    // Example: 1 tile gives 1 column, 3 tiles give 2, and 5 tiles give 3.
    val cols = when {
        ordered.size <= 1 -> 1
        ordered.size <= 4 -> 2
        else -> 3
    }
    LazyVerticalGrid(
        columns = GridCells.Fixed(cols),
        modifier = Modifier.fillMaxSize()
    ) {
        // Keys must be unique within the grid; keying by uid keeps each tile's remembered renderer
        // with its participant when the order changes.
        items(ordered.size, key = { ordered[it].uid }) { i ->
            val participant = ordered[i]
            val isMine = participant.uid == myUid
            // The own tile uses the local track and others are looked up by uid; a missing entry
            // falls back to the avatar.
            val track = if (isMine) localV else remote[participant.uid]
            // Видео, если оно есть; иначе аватар участника.
            Box(Modifier.fillMaxWidth().aspectRatio(3f / 4f), contentAlignment = Alignment.Center) {
                // Audio-only calls always show avatars, even if a track exists.
                if (video && track != null) {
                    GroupVideoView(track, session.eglBase, isMine, Modifier.fillMaxSize())
                } else {
                    Avatar(participant.name, 72.dp)
                }
            }
        }
    }
}

@Composable
fun GroupVideoView(track: VideoTrack?, egl: EglBase, mirror: Boolean, modifier: Modifier) {
    val ctx = LocalContext.current
    // Created once per tile and bound to the session's shared EGL context. mirror and the scaling
    // type are applied only at creation.
    val renderer = remember {
        SurfaceViewRenderer(ctx).apply {
            init(egl.eglBaseContext, null)
            setMirror(mirror)
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        }
    }
    // Keyed on track, so when the track changes the old one's sink is removed before the new one
    // is added.
    DisposableEffect(track) {
        track?.addSink(renderer)
        onDispose { track?.removeSink(renderer) }
    }
    DisposableEffect(Unit) {
        // Frees the renderer's surface and EGL resources when the tile leaves composition.
        onDispose { renderer.release() }
    }
    AndroidView({ renderer }, modifier)
}

@Composable
private fun GroupControls(session: GroupCallSession, video: Boolean, onHangUp: () -> Unit) {
    val s = I18n.current
    // These start as unmuted and camera on and are not read from the session; each click flips the
    // local value and passes it to the session.
    var muted by remember { mutableStateOf(false) }
    var camOn by remember { mutableStateOf(true) }
    val route by session.audioRoute.collectAsState()
    val bt by session.bluetoothAvailable.collectAsState()
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
            Toggle(if (muted) Icons.Filled.MicOff else Icons.Filled.Mic, muted, s.mute) { muted = !muted; session.setMuted(muted) }
            // Выбор вывода звука: speaker / earpiece, Bluetooth — только если он доступен.
            val routes = buildList {
                add(GroupCallSession.AudioRoute.SPEAKER); add(GroupCallSession.AudioRoute.EARPIECE)
                if (bt) add(GroupCallSession.AudioRoute.BLUETOOTH)
            }
            val routeIcon = when (route) {
                GroupCallSession.AudioRoute.BLUETOOTH -> Icons.Filled.Bluetooth
                GroupCallSession.AudioRoute.SPEAKER -> Icons.AutoMirrored.Filled.VolumeUp
                GroupCallSession.AudioRoute.EARPIECE -> Icons.Filled.PhoneInTalk
            }
            val routeLabel = when (route) {
                GroupCallSession.AudioRoute.BLUETOOTH -> s.outBluetooth
                GroupCallSession.AudioRoute.SPEAKER -> s.outSpeaker
                GroupCallSession.AudioRoute.EARPIECE -> s.outEarpiece
            }
            // Highlighted for any route except the earpiece. Example without Bluetooth: SPEAKER is
            // index 0, so the next route is EARPIECE; EARPIECE is index 1, and (1+1)%2 gives
            // SPEAKER. If the route is BLUETOOTH but bt is false, indexOf gives -1, which is
            // coerced to 0, so the next route is EARPIECE.
            Toggle(routeIcon, route != GroupCallSession.AudioRoute.EARPIECE, routeLabel) {
                val idx = routes.indexOf(route).coerceAtLeast(0)
                session.setRoute(routes[(idx + 1) % routes.size])
            }
            if (video) {
                // Highlighted while the camera is off, matching the mute toggle being highlighted
                // while muted; the flip button is never highlighted.
                Toggle(if (camOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff, !camOn, s.camera) {
                    camOn = !camOn; session.setCameraOn(camOn)
                }
                Toggle(Icons.Filled.Cameraswitch, false, s.flip) { session.switchCamera() }
            }
        }
        Spacer(Modifier.height(20.dp))
        RoundBtn(Icons.Filled.CallEnd, Color(0xFFE53935), s.hangUp, onHangUp)
        Spacer(Modifier.height(12.dp))
    }
}

@Composable
fun Toggle(icon: ImageVector, on: Boolean, label: String, click: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        FilledIconButton(
            onClick = click,
            modifier = Modifier.size(54.dp), shape = CircleShape,
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = if (on) Color.White else Color.White.copy(alpha = 0.15f),
                contentColor = if (on) Color.Black else Color.White
            )
        ) { Icon(icon, label) }
        Text(label, color = Color.White, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
fun RoundBtn(icon: ImageVector, color: Color, label: String, click: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        FilledIconButton(
            onClick = click,
            modifier = Modifier.size(68.dp), shape = CircleShape,
            colors = IconButtonDefaults.filledIconButtonColors(containerColor = color, contentColor = Color.White)
        ) { Icon(icon, label, modifier = Modifier.size(30.dp)) }
        Spacer(Modifier.height(4.dp))
        Text(label, color = Color.White)
    }
}

/** Hosts [GroupCallScreen]: its session is made once per screen and closed on hang-up. */
class GroupCallActivity : ComponentActivity() {
    /**
     * Holds null until onStart creates the session; the screen observes it and the Activity closes
     * it.
     */
    private val flow = MutableStateFlow<GroupCallSession?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras become an empty room and title, and audio only.
        val roomId = intent.getStringExtra(EXTRA_ROOM).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val video = intent.getBooleanExtra(EXTRA_VIDEO, false)
        // Published for the lifetime of this Activity and cleared in onDestroy.
        activeRoomId = roomId
        // Removes this room's call notification once the call screen is showing.
        Notifications.cancelCall(this, roomId)
        setContent {
            QuickChatTheme {
                // The join extra decides whether the screen treats the call as incoming and waits
                // for "answer".
                GroupCallScreen(roomId, title, video, incoming = intent.getBooleanExtra(EXTRA_JOIN, false),
                    localUid = Auth.uid.orEmpty(), flow = flow,
                    onStart = {
                        if (flow.value == null) {
                            // The session is built with this Activity as context and started at
                            // once, then the foreground call service starts in group mode. The
                            // null check makes this happen at most once per Activity.
                            flow.value = GroupCallSession(this, roomId, Auth.uid.orEmpty(), video).also { it.start() }
                            CallService.start(this, roomId, title, video, group = true)
                        }
                    },
                    onHangUp = { flow.value?.close(); CallService.stop(this); finish() },
                    onBack = { moveTaskToBack(true) })
            }
        }
    }

    /**
     * Also covers the Activity being destroyed without a hang-up, so the session and service do
     * not outlive the screen.
     */
    override fun onDestroy() {
        flow.value?.close()
        CallService.stop(this)
        activeRoomId = null
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_ROOM = "roomId"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_VIDEO = "video"
        private const val EXTRA_JOIN = "join"
        /**
         * Volatile so reads from other threads see the latest room id.
         */
        @Volatile var activeRoomId: String? = null

        fun intent(context: Context, roomId: String, title: String, video: Boolean, join: Boolean): Intent =
            Intent(context, GroupCallActivity::class.java).putExtra(EXTRA_ROOM, roomId).putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_VIDEO, video).putExtra(EXTRA_JOIN, join)

        fun start(context: Context, roomId: String, title: String, video: Boolean, join: Boolean) {
            val i = intent(context, roomId, title, video, join)
            // Starting an Activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(i)
        }
    }
}
