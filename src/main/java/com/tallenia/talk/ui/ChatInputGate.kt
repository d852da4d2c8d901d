/*
 * Decides what fills the input slot at the bottom of a chat screen. ChatInputGate is called on
 * each composition of that slot. It returns false when the chat is a normal one, and the caller
 * then draws its own input bar. Otherwise it draws a replacement and returns true. The blocked set
 * and the user's profile come from Chats flows that start empty or null. Until those flows emit,
 * the normal input shows, and OfficialBar shows its read-only note.
 */
package com.tallenia.talk.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.tallenia.talk.data.Chat
import com.tallenia.talk.data.Chats
import kotlinx.coroutines.launch

/** Takes the input's place where the user may not write to the chat: the official chat (admins announce,
 *  others only read) and a direct chat whose other member the user blocked. True when it took the place. */
@Composable
fun ChatInputGate(chat: Chat?, me: String): Boolean {
    val t = I18n.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts as an empty set, so the blocked bar only appears once Chats.blocked() has emitted a
    // set holding the other member.
    val blocked by remember { Chats.blocked() }.collectAsState(emptySet())
    // A null chat gives a null other and a false official check, so the else branch returns false
    // and the caller keeps its own input.
    val other = chat?.otherMember(me)
    when {
        // The official case is checked first, so an official chat never shows the blocked bar.
        chat?.official == true -> OfficialBar(me)
        other != null && other in blocked -> Row(Modifier.fillMaxWidth().padding(16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(t.youBlocked, Modifier.weight(1f))
            // Passes the current blocked state, which is always true in this branch. ChatMenu
            // passes isBlocked in the same position.
            TextButton({ scope.launch { setBlockedAction(other, true, t, ctx) } }) { Text(t.unblock) }
        }
        else -> return false
    }
    // Reached only after one of the two bars was drawn.
    return true
}

/** The official chat's bottom bar: an announcement input with an image button for admins, a note for the rest. */
@Composable
private fun OfficialBar(me: String) {
    val t = I18n.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on me, so a different user gets a new subscription. A null profile counts as not admin
    // below.
    val myProfile by remember(me) { Chats.profile(me) }.collectAsState(null)
    var text by remember { mutableStateOf("") }
    // Created before the admin check so the launcher exists whatever the admin status.
    // PickVisualMedia hands back null when the user backs out, and then nothing is sent.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { chatScreenOfficialImagePicker(uri, ctx) }
    }
    if (myProfile?.admin != true) {
        Text(t.officialReadonly, Modifier.fillMaxWidth().padding(16.dp), MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        return
    }
    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton({ picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
            Icon(Icons.Default.Image, t.sendImage)
        }
        OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text(t.broadcastAnnounce) },
            maxLines = 5, shape = RoundedCornerShape(24.dp))
        IconButton({
            // The text is copied before the field is cleared, so the coroutine sends what was
            // typed, not the empty string.
            val s = text
            text = ""
            scope.launch { OfficialBroadcaster(s, ctx).send() }
        }) { Icon(Icons.AutoMirrored.Filled.Send, t.send) }
    }
}
