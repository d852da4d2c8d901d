/*
 * Shows the input bar's mic as a single button while idle, and as a row of listen-once toggle,
 * cancel and send buttons while recording. Tapping the mic asks for the record-audio permission,
 * and only a grant starts the VoiceRecorder, sets recording and shows the hint toast. Cancel and
 * send both clear recording and stop the recorder. Only send passes the non-null result of stop,
 * with the current listenOnce flag, to onVoice.
 */
package com.tallenia.talk.ui

import android.Manifest
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/** The mic of the input bar: records a voice note (VoiceRecorder), then sends it, listen-once when toggled. */
@Composable
fun VoiceNoteButton(onVoice: (uri: Uri, listenOnce: Boolean) -> Unit) {
    val t = I18n.current
    val ctx = LocalContext.current
    // remember keeps one recorder for the composition, so recompositions caused by the two flags
    // below do not replace it mid-recording.
    val recorder = remember { VoiceRecorder(ctx) }
    var recording by remember { mutableStateOf(false) }
    var listenOnce by remember { mutableStateOf(false) }
    // A denied permission does nothing: recording stays false and the mic button remains.
    val mic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) { recorder.start(); recording = true; toast(ctx, t.recordHint) }
    }
    // Keyed on Unit, this effect is set up once; disposing it stops any recording still running
    // when the button leaves the screen.
    DisposableEffect(Unit) { onDispose { recorder.stop() } }
    if (!recording) IconButton({ mic.launch(Manifest.permission.RECORD_AUDIO) }) { Icon(Icons.Default.Mic, t.voiceNote) }
    else Row {
        IconButton({ listenOnce = !listenOnce }) {
            Icon(if (listenOnce) Icons.Default.Visibility else Icons.Default.VisibilityOff, t.viewOnce,
                tint = if (listenOnce) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Cancel drops what stop returns, so nothing reaches onVoice.
        IconButton({ recording = false; recorder.stop() }) { Icon(Icons.Default.Close, t.cancel) }
        // When stop yields null, no note is sent, but recording is already false, so the row still
        // gives way to the mic button.
        IconButton({ recording = false; recorder.stop()?.let { onVoice(it, listenOnce) } }) {
            Icon(Icons.AutoMirrored.Filled.Send, t.recording, tint = MaterialTheme.colorScheme.error)
        }
    }
}
