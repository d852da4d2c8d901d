/*
 * Supplies the trailing actions of the chat top bar. These are a voice call button, a video call
 * button and an overflow menu. The menu does not open dialogs directly. Its items only flip local
 * flags (showReport, confirmDeleteChat, showWallpaper), and the dialogs below are drawn whenever
 * their flag is set. Each item closes the menu before it runs. Work that talks to the backend is
 * launched in the composable's coroutine scope. Failures are either turned into toasts or handled
 * inside the called actions. Mute and block labels follow the Chats flows, which start as empty
 * sets.
 */
package com.tallenia.talk.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PermMedia
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.tallenia.talk.call.CallActivity
import com.tallenia.talk.call.Calls
import com.tallenia.talk.call.GroupCallActivity
import com.tallenia.talk.call.GroupCalls
import com.tallenia.talk.data.Chat
import com.tallenia.talk.data.Chats
import kotlinx.coroutines.launch

/** The chat's top-bar actions: voice and video call buttons and the chat menu with its dialogs. */
@Composable
fun ChatActions(chat: Chat?, chatId: String, me: String, onBack: () -> Unit, onMedia: () -> Unit, onGroupInfo: () -> Unit) {
    val t = I18n.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both sets start empty, so the labels read mute and block until the flows emit.
    val muted by remember { Chats.mutedChats() }.collectAsState(emptySet())
    val blocked by remember { Chats.blocked() }.collectAsState(emptySet())
    var menuOpen by remember { mutableStateOf(false) }
    var showReport by remember { mutableStateOf(false) }
    // Kept as a MutableState object rather than a delegated var, because the whole state is handed
    // to ReportChatJob along with the text field.
    val reason = remember { mutableStateOf("") }
    var confirmDeleteChat by remember { mutableStateOf(false) }
    var showWallpaper by remember { mutableStateOf(false) }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { setChatWallpaper(uri, chatId, ctx) }
    }
    // Nothing is drawn until the chat loads, because the buttons need its fields. The states and
    // the launcher above are created before this return either way.
    val c = chat ?: return
    val other = c.otherMember(me)

    // As StartCallAction: a failed start opens no call screen and is toasted.
    fun call(video: Boolean) {
        scope.launch {
            // Any exception from either path ends in onFailure. It is toasted only when
            // friendlyError maps it to a message, so errors that map to null pass silently.
            runCatching {
                if (c.isGroup) {
                    // For a group call, the screen is opened with the room id and video flag that
                    // GroupCalls.start returns, not the requested ones. join = false marks this
                    // user as the starter.
                    val (roomId, v) = GroupCalls.start(chatId, video)
                    GroupCallActivity.start(ctx, roomId, c.title, v, join = false)
                } else {
                    // The same display name is passed to Calls.startCall and to the call screen.
                    val name = c.displayName(me)
                    CallActivity.start(ctx, Calls.startCall(other!!, name, video), true, video, name)
                }
            }.onFailure { e -> friendlyError(e)?.let { toast(ctx, it) } }
        }
    }
    IconButton({ call(false) }) { DuotoneIcon(Icons.Filled.Call, Icons.Outlined.Call, DuoHue.VOICE, contentDescription = t.voiceCall) }
    IconButton({ call(true) }) { DuotoneIcon(Icons.Filled.Videocam, Icons.Outlined.Videocam, DuoHue.VIDEO, contentDescription = t.videoCall) }
    Box {
        IconButton({ menuOpen = true }) { Icon(Icons.Default.MoreVert, t.more) }
        DropdownMenu(menuOpen, { menuOpen = false }, shape = GlassMenuShape, containerColor = glassColor()) {
            val p = MaterialTheme.colorScheme.primary
            val e = MaterialTheme.colorScheme.error
            // Wraps a menu action so the dropdown closes first, whatever the action then does.
            fun item(run: () -> Unit): () -> Unit = { menuOpen = false; run() }
            GlassMenuItem(Icons.Default.PermMedia, t.sharedMedia, p, item(onMedia))
            if (c.isGroup) GlassMenuItem(Icons.Default.Info, t.groupInfo, p, item(onGroupInfo))
            // The current mute state is passed, and the label and icon flip on it. Example: a
            // muted chat shows the Notifications icon with unmuteChat.
            val isMuted = chatId in muted
            GlassMenuItem(if (isMuted) Icons.Default.Notifications else Icons.Default.NotificationsOff,
                if (isMuted) t.unmuteChat else t.muteChat, p, item { scope.launch { setChatMutedAction(chatId, isMuted, t, ctx) } })
            GlassMenuItem(Icons.Default.Wallpaper, t.changeWallpaper, p, item { showWallpaper = true })
            // Block and report appear only when the chat has an other member.
            if (other != null) {
                val isBlocked = other in blocked
                GlassMenuItem(Icons.Default.Block, if (isBlocked) t.unblock else t.block, e,
                    item { scope.launch { setBlockedAction(other, isBlocked, t, ctx) } })
                // The reason is cleared on each opening, so a cancelled report leaves no text for
                // the next one.
                GlassMenuItem(Icons.Default.Flag, t.report, e, item { reason.value = ""; showReport = true })
            }
            GlassMenuItem(Icons.Default.Delete, t.deleteChat, e, item { confirmDeleteChat = true })
            // Leaving is offered only for groups, and leaveGroupAction is given onBack along with
            // the chat id.
            if (c.isGroup) GlassMenuItem(Icons.AutoMirrored.Filled.ExitToApp, t.leaveGroup, e, item { scope.launch { leaveGroupAction(chatId, onBack) } })
        }
    }

    // Also requires other, because ReportChatJob is given that member. If other becomes null, the
    // dialog disappears while showReport stays set.
    if (showReport && other != null) AlertDialog(
        onDismissRequest = { showReport = false },
        title = { Text(t.report) },
        text = { OutlinedTextField(reason.value, { reason.value = it }, Modifier.fillMaxWidth(), placeholder = { Text(t.reportWhat) }) },
        confirmButton = {
            TextButton({ showReport = false; scope.launch { ReportChatJob(chatId, other, reason, t, ctx).invoke() } }) { Text(t.send) }
        },
        dismissButton = { TextButton({ showReport = false }) { Text(t.cancel) } },
    )

    // The delete is launched only from the confirm button. Both buttons clear the flag first so
    // the dialog closes at once.
    if (confirmDeleteChat) AlertDialog(
        onDismissRequest = { confirmDeleteChat = false },
        title = { Text(t.deleteChatQ) },
        text = { Text(t.deleteChatBody) },
        confirmButton = {
            TextButton({ confirmDeleteChat = false; scope.launch { deleteChatAndBack(chatId, onBack, ctx, ::toast) } }) {
                Text(t.delete, color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = { TextButton({ confirmDeleteChat = false }) { Text(t.cancel) } },
    )

    if (showWallpaper) {
        // Closes the picker, then stores the chosen wallpaper id. A null id is used by onClear.
        fun pick(id: String?) { showWallpaper = false; scope.launch { setChatWallpaper(chatId, id, ctx, ::toast) } }
        // Clear is offered only when the chat already has a wallpaper. Gallery closes the picker
        // and opens the image-only launcher, whose result goes to setChatWallpaper.
        WallpaperPicker(
            current = null,
            onPick = { pick(it) },
            onGallery = {
                showWallpaper = false
                gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            onDismiss = { showWallpaper = false },
            onClear = if (c.wallpaper != null) { { pick(null) } } else null,
        )
    }
}
