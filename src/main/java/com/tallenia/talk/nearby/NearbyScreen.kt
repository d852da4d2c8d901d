/*
 * Runs a local peer-to-peer chat and voice-call screen in Compose. It asks for Bluetooth, location
 * and nearby-device permissions, checks that Bluetooth and location are switched on, and starts or
 * stops NearbyChat as the switch, the permission result and the display name change. Flows on
 * NearbyChat supply the running flag, peers, pending request, error, messages and call state,
 * which the screen reads as Compose state. The local openPeer picks between the people list and
 * one peer's chat, and the request dialog and call overlay draw over either one.
 */
package com.tallenia.talk.nearby

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.tallenia.talk.ui.Avatar
import com.tallenia.talk.ui.ChatInputBar
import com.tallenia.talk.ui.I18n
import com.tallenia.talk.ui.glassSwitchColors
import kotlinx.coroutines.delay

/**
 * Builds the runtime permission list for the running API level. Android 12 and later add the three
 * Bluetooth permissions, Android 13 and later also add NEARBY_WIFI_DEVICES, and both location
 * permissions are always added. The array holds 6 entries on API 33 and up, 5 on API 31–32, and 2
 * below that.
 */
private fun nearbyPermissions(): Array<String> = buildList {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        add(Manifest.permission.BLUETOOTH_ADVERTISE)
        add(Manifest.permission.BLUETOOTH_CONNECT)
        add(Manifest.permission.BLUETOOTH_SCAN)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.NEARBY_WIFI_DEVICES)
    add(Manifest.permission.ACCESS_FINE_LOCATION)
    add(Manifest.permission.ACCESS_COARSE_LOCATION)
}.toTypedArray()

/**
 * Returns false when the BluetoothManager service or its adapter is missing, as on a device
 * without Bluetooth. Such a device is treated the same as one with Bluetooth switched off.
 */
private fun bluetoothOn(context: Context): Boolean {
    val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
    return adapter != null && adapter.isEnabled
}

/**
 * From API 28 the single system location switch is read. Older releases count location as on if
 * either the GPS or the network provider is enabled. A missing LocationManager yields false.
 */
private fun locationOn(context: Context): Boolean {
    val lm = context.getSystemService(LocationManager::class.java) ?: return false
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) lm.isLocationEnabled
    else lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
        lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
}

/**
 * The onBack callback is only wired to the list's top-bar arrow. While a chat is open, a system
 * back press is taken by the BackHandler below and returns to the list instead.
 */
@Composable
fun NearbyScreen(onBack: () -> Unit) {
    val s = I18n.current
    val context = LocalContext.current
    // The remembered preferences hold the display name so it outlives the screen, and the name
    // field writes every edit straight back.
    val prefs = remember { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }

    var name by remember { mutableStateOf(prefs.getString(KEY_NAME, "") ?: "") }
    var active by remember { mutableStateOf(false) }
    // granted is not stored, so each new entry into the screen starts at false. Turning the switch
    // on then runs the permission request again before broadcasting can start.
    var granted by remember { mutableStateOf(false) }
    var denied by remember { mutableStateOf(false) }
    // Bluetooth and location state are read when the screen is first composed. After that they are
    // refreshed only when the matching settings activity returns, so a change made elsewhere while
    // the screen stays open is not picked up.
    var btOn by remember { mutableStateOf(bluetoothOn(context)) }
    var locOn by remember { mutableStateOf(locationOn(context)) }
    var openPeer by remember { mutableStateOf<String?>(null) } // null ⇒ people list

    // Each flow is collected as Compose state, so any change in NearbyChat recomposes the screen.
    // The peers value is a map that is looked up by id below.
    val running by NearbyChat.running.collectAsState()
    val peers by NearbyChat.peers.collectAsState()
    val pending by NearbyChat.request.collectAsState()
    val error by NearbyChat.error.collectAsState()
    val call by NearbyChat.call.collectAsState()

    // Mic permission launcher that resumes a queued call action on grant.
    val pendingMic = remember { mutableStateOf<(() -> Unit)?>(null) }
    // When the user declines, the queued action is dropped without running. The slot is cleared
    // either way, so an old action cannot fire on a later grant.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) pendingMic.value?.invoke()
        pendingMic.value = null
    }
    // Runs the action at once if RECORD_AUDIO is already granted. Otherwise it parks the action in
    // pendingMic and launches the request. Only one action is queued, so a second call before the
    // result replaces the first.
    fun withMic(action: () -> Unit) {
        val has = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (has) action() else { pendingMic.value = action; micLauncher.launch(Manifest.permission.RECORD_AUDIO) }
    }

    // Only an all-true result counts as granted. A single refused entry, for example Bluetooth
    // scan, sets denied and switches the body to the retry prompt.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        granted = res.values.all { it }
        denied = !granted
    }
    // The settings activity's result code is ignored; the adapter is simply queried again when the
    // user comes back.
    val btLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        btOn = bluetoothOn(context)
    }
    val locLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        locOn = locationOn(context)
    }

    // Start broadcasting once we have a name + permissions; stop when toggled off.
    LaunchedEffect(active) { if (active && !granted) permLauncher.launch(nearbyPermissions()) }
    // Reruns whenever the switch, the grant or the name changes, so while broadcasting each edit
    // of the name calls start again with the new trimmed name. Because active starts false, the
    // first run on entry takes the else branch and calls NearbyChat.stop(). A blank name with the
    // switch on neither starts nor stops.
    LaunchedEffect(active, granted, name) {
        if (active && granted && name.isNotBlank()) NearbyChat.start(context, name.trim())
        else if (!active) NearbyChat.stop()
    }
    DisposableEffect(Unit) { NearbyScreenDisposable() }

    // Auto-open a convo when a connection forms.
    val connectedPeer = peers.values.firstOrNull { it.connected }
    // Keyed on the id of the first connected peer in the map's iteration order, so it fires when
    // that id changes. It opens the chat only if none is already open, so a new connection never
    // pulls the user out of another chat.
    LaunchedEffect(connectedPeer?.id) {
        if (connectedPeer != null && openPeer == null) openPeer = connectedPeer.id
    }
    BackHandler(enabled = openPeer != null) { openPeer = null }

    // openPeer can still hold an id after that peer has left the map. In that case open is null
    // and the people list is drawn instead.
    val open = openPeer?.let { id -> peers[id] }
    if (open != null) {
        // The call button goes through withMic, so an outgoing call starts only once the
        // microphone permission is held.
        PeerChat(open, onBack = { openPeer = null }, onCall = { withMic { NearbyChat.startCall(open.id) } })
    } else {
        Scaffold(topBar = {
            TopAppBar(
                title = { Text(s.nearbyTitle) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, s.back) } },
                actions = {
                    Text(if (active) "ON" else "OFF",
                        color = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium)
                    Switch(active, { active = it }, modifier = Modifier.padding(horizontal = 8.dp), colors = glassSwitchColors())
                },
            )
        }) { inner ->
            Column(Modifier.fillMaxSize().padding(inner).padding(16.dp)) {
                // The state keeps the raw text while the stored copy is trimmed, and the start
                // effect trims again before use.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it; prefs.edit().putString(KEY_NAME, it.trim()).apply() },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(s.offlineYourName) },
                    singleLine = true,
                )
                Spacer(Modifier.height(12.dp))

                // A denial replaces the whole body with a button that repeats the same permission
                // request. This hides the Bluetooth and location warnings and the peer list.
                if (denied) {
                    Text(s.nearbyPermNeeded, color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(8.dp))
                    Button(onClick = { permLauncher.launch(nearbyPermissions()) }) { Text(s.givePermission) }
                } else {
                    // Each warning card opens a system settings page. Its launcher re-reads the
                    // state on return, which hides the card once the setting is on.
                    if (!btOn) {
                        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(s.bluetoothOff, modifier = Modifier.weight(1f))
                                TextButton(onClick = { btLauncher.launch(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) }) {
                                    Text(s.turnOn)
                                }
                            }
                        }
                        Spacer(Modifier.height(12.dp))
                    }
                    if (!locOn) {
                        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(s.locationOff, modifier = Modifier.weight(1f))
                                TextButton(onClick = { locLauncher.launch(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }) {
                                    Text(s.turnOn)
                                }
                            }
                        }
                        Spacer(Modifier.height(12.dp))
                    }
                    // The error text is shown as NearbyChat gives it; nothing on this screen
                    // clears it.
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error); Spacer(Modifier.height(8.dp)) }

                    if (running) {
                        Text(s.searchingPeople, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.height(6.dp)); LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    Spacer(Modifier.height(16.dp))

                    // The empty-state text is shown above the list rather than in place of it;
                    // with no peers the list itself draws nothing.
                    if (peers.isEmpty()) {
                        Text(s.noPeersYet, modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
                    }
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Peers are sorted by display name on each recomposition and keyed by id,
                        // so a row keeps its identity when the order shifts. Tapping a row opens
                        // that chat through openPeer.
                        items(peers.values.sortedBy { it.name }, key = { it.id }) { p ->
                            PeerItem(p, s) { openPeer = p.id }
                        }
                    }
                }
            }
        }
    }

    // onDismissRequest does nothing, so outside taps and back cannot close the prompt. It stays up
    // while the request flow holds a value and offers only accept or reject by request id, along
    // with the code from the request.
    pending?.let { req ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton(onClick = { NearbyChat.accept(req.id) }) { Text(s.accept) } },
            dismissButton = { TextButton(onClick = { NearbyChat.reject(req.id) }) { Text(s.reject) } },
            title = { Text(s.wantsToChat(req.name)) },
            text = { Text(s.confirmCode(req.name, req.code)) },
        )
    }

    // Drawn after the list or chat, so the full-screen overlay sits on top of them. Accepting an
    // incoming call goes through withMic, just as outgoing calls do.
    call?.let { c ->
        NearbyCallOverlay(
            state = c,
            onAccept = { withMic { NearbyChat.acceptCall() } },
            onHangup = { NearbyChat.endCall() },
            onMuteToggle = { NearbyChat.toggleMute() },
            onSpeakerToggle = { NearbyChat.toggleSpeaker() },
        )
    }
}

/**
 * Fullscreen voice-call overlay for nearby talk.
 * An incoming call shows decline and accept; otherwise mute, speaker and
 * hang-up are shown, with a live mm:ss timer once the call is active.
 */
@Composable
private fun NearbyCallOverlay(
    state: NearbyChat.CallState,
    onAccept: () -> Unit,
    onHangup: () -> Unit,
    onMuteToggle: () -> Unit,
    onSpeakerToggle: () -> Unit,
) {
    val s = I18n.current
    val speakerOn by NearbyChat.speakerOn.collectAsState()
    val active = state.status == NearbyChat.CallStatus.ACTIVE

    // Live duration, restarted each time the call becomes active.
    var seconds by remember(active) { mutableStateOf(0) }
    // remember(active) resets seconds to 0 whenever active flips. The loop ticks once a second
    // only while active. When the call leaves ACTIVE, the effect restarts with a false key, which
    // ends the loop.
    LaunchedEffect(active) { while (active) { delay(1000); seconds++ } }

    val statusText = when (state.status) {
        NearbyChat.CallStatus.OUTGOING -> s.ringingStatus
        NearbyChat.CallStatus.INCOMING -> s.nearbyIncoming
        // Minutes are not capped at 59: 125 seconds shows 02:05 and 3725 seconds shows 62:05.
        NearbyChat.CallStatus.ACTIVE -> "%02d:%02d".format(seconds / 60, seconds % 60)
    }

    // Uses a fixed dark background and white text rather than theme colours, so the overlay looks
    // the same in light and dark themes.
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xFF101418)).systemBarsPadding().padding(24.dp),
    ) {
        Column(Modifier.align(Alignment.TopCenter).padding(top = 70.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Avatar(name = state.peerName, size = 120.dp)
            Spacer(Modifier.height(18.dp))
            Text(state.peerName, color = Color.White, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(6.dp))
            Text(s.nearbyOffline, color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(2.dp))
            Text(statusText, color = Color.White.copy(alpha = 0.85f))
        }

        androidx.compose.foundation.layout.Row(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(bottom = 24.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // For an incoming call the red button declines through the same onHangup used to end a
            // call, and the green one accepts.
            if (state.status == NearbyChat.CallStatus.INCOMING) {
                CallRoundButton(Icons.Filled.CallEnd, Color(0xFFE53935), 70.dp, onClick = onHangup)
                CallRoundButton(Icons.Filled.Call, Color(0xFF43A047), 70.dp, onClick = onAccept)
            } else {
                CallRoundButton(if (state.muted) Icons.Filled.MicOff else Icons.Filled.Mic,
                    Color.White.copy(alpha = 0.2f), 60.dp, onClick = onMuteToggle)
                // The speaker button inverts when on, showing a white background with a black
                // icon. When off it is translucent with a white icon. Its state comes from
                // NearbyChat.speakerOn, not from the call state passed in.
                CallRoundButton(Icons.AutoMirrored.Filled.VolumeUp,
                    if (speakerOn) Color.White else Color.White.copy(alpha = 0.2f), 60.dp,
                    tint = if (speakerOn) Color.Black else Color.White, onClick = onSpeakerToggle)
                CallRoundButton(Icons.Filled.CallEnd, Color(0xFFE53935), 70.dp, onClick = onHangup)
            }
        }
    }
}

/**
 * Draws one circular filled icon button with the icon at 44% of its size, so 26.4 dp in a 60 dp
 * button and 30.8 dp in a 70 dp one. The icon has no content description.
 */
@Composable
private fun CallRoundButton(
    icon: ImageVector,
    container: Color,
    size: Dp,
    tint: Color = Color.White,
    onClick: () -> Unit,
) {
    FilledIconButton(
        onClick = onClick,
        modifier = Modifier.size(size),
        shape = CircleShape,
        colors = IconButtonDefaults.filledIconButtonColors(containerColor = container, contentColor = tint),
    ) { Icon(icon, null, modifier = Modifier.size(size * 0.44f)) }
}

@Composable
private fun PeerChat(peer: NearbyChat.Peer, onBack: () -> Unit, onCall: () -> Unit) {
    val s = I18n.current
    val all by NearbyChat.messages.collectAsState()
    // The shared message list is filtered by this peer's id on every recomposition.
    val msgs = all.filter { it.peerId == peer.id }
    val listState = rememberLazyListState()
    // Keyed on the filtered count, so each new message for this peer scrolls to the newest one.
    // Messages for other peers leave the key unchanged.
    LaunchedEffect(msgs.size) { if (msgs.isNotEmpty()) listState.animateScrollToItem(msgs.lastIndex) }
    // The call action and the input bar appear only while the peer is connected, so a disconnected
    // chat is read-only. Sent text goes to NearbyChat.send with this peer's id, and the input
    // bar's other two callback values are ignored.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Column {
                    Text(peer.name, fontWeight = FontWeight.SemiBold)
                    Text(if (peer.connected) s.connectedOffline else s.disconnected,
                        style = MaterialTheme.typography.labelSmall) } },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, s.back) } },
                actions = {
                    if (peer.connected) IconButton(onClick = onCall) {
                        Icon(Icons.Filled.Call, s.callNearby, tint = MaterialTheme.colorScheme.primary)
                    }
                },
            )
        },
        bottomBar = {
            if (peer.connected) ChatInputBar({ text, _, _ -> NearbyChat.send(peer.id, text) }, null)
        },
    ) { inner ->
        LazyColumn(
            modifier = Modifier.padding(inner),
            state = listState,
            contentPadding = PaddingValues(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) { items(msgs) { m -> PeerMessage(m) } }
    }
}

/**
 * Preference file and key under which the nearby display name is saved.
 */
private const val PREFS = "quickchat"
private const val KEY_NAME = "nearbyName"
