/*
 * Draws one chat. ChatScreen subscribes to the chat, its messages, receipts and typing flows, all
 * keyed on chatId. It keeps the screen's transient choices in local state: the reply target, the
 * message being edited, the dialogs and the media being viewed. The message list, the top bar and
 * the input bar read and write that state. The dialogs after the Scaffold are drawn whenever their
 * state is non-null or true. While the screen is shown, AppState.openChatId holds this chat, which
 * makes Notifications.showMessage skip pushes for it. A send snapshots and clears the reply and
 * edit state, then launches the matching sender.
 */
package com.tallenia.talk.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.automirrored.filled.Shortcut
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tallenia.talk.AppState
import com.tallenia.talk.data.Auth
import com.tallenia.talk.data.Chats
import com.tallenia.talk.data.Message
import com.tallenia.talk.data.Uploads
import kotlinx.coroutines.launch

/** One conversation: top bar, pinned message, the messages and the input with its reply bar. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(chatId: String, onBack: () -> Unit, onMedia: () -> Unit, onOpenChat: (String) -> Unit) {
    val t = I18n.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val me = Auth.uid.orEmpty()
    // Each flow is remembered per chatId, so opening another chat in the same screen subscribes
    // anew instead of keeping the old chat's data.
    val chat by remember(chatId) { Chats.chat(chatId) }.collectAsState(null)
    val messages by remember(chatId) { Chats.messages(chatId) }.collectAsState(emptyList())
    val receipts by remember(chatId) { Chats.receipts(chatId) }.collectAsState(emptyMap())
    val typingName by remember(chatId) { Chats.typing(chatId) }.collectAsState(null)
    // This is the receipt of the other member, used for the message ticks. It is null when there
    // is no other member or no receipt from them yet.
    val otherReceipt = chat?.otherMember(me)?.let { receipts[it] }
    val group = chat?.isGroup == true
    var showGroupInfo by remember { mutableStateOf(false) }
    // These three stay MutableState objects because ChatItemContent and ReactorItemContent are
    // given the states themselves and can set them.
    val reactorsFor = remember { mutableStateOf<Message?>(null) }
    val actionTarget = remember { mutableStateOf<Message?>(null) }
    val replyingTo = remember { mutableStateOf<Message?>(null) }
    var profileUid by remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf<Message?>(null) }
    var forwardMsg by remember { mutableStateOf<Message?>(null) }
    var confirmDeleteEveryone by remember { mutableStateOf<Message?>(null) }
    var showAttach by remember { mutableStateOf(false) }
    var showStickers by remember { mutableStateOf(false) }
    var viewing by remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()

    // Keyed on chatId, so switching chats updates openChatId. The object returned is what runs
    // when the effect is disposed, on a chat switch or when the screen leaves.
    DisposableEffect(chatId) { AppState.openChatId = chatId; ClearOpenChatOnDispose() }
    // Keyed on Unit, so its dispose step runs once, when the whole screen leaves, not on a chat
    // switch.
    DisposableEffect(Unit) { StopVoiceNotesOnDispose() }
    // Upload errors are collected for as long as the screen stays composed. The collection is
    // cancelled with the effect.
    LaunchedEffect(Unit) { Uploads.errors.collect(ChatErrorCollector(ctx)) }
    // Runs again whenever the message count changes, marking the chat delivered and read and
    // jumping to the newest message. With no messages the scroll is skipped, since index -1 does
    // not exist.
    LaunchedEffect(chatId, messages.size) {
        Chats.markDelivered(chatId)
        Chats.markRead(chatId)
        if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1)
    }

    // Only image wallpapers go to GlassScreen, while chatWallpaperBg is given any wallpaper value.
    GlassScreen(wallpaper = chat?.wallpaper?.takeIf { isImageWallpaper(it) }) {
        Scaffold(
            Modifier.chatWallpaperBg(chat?.wallpaper),
            containerColor = Color.Transparent,
            topBar = {
                Column(Modifier.glass()) {
                    TopAppBar(
                        title = {
                            val c = chat
                            Row(Modifier.clickable {
                                // Tapping the title opens group info for a group. When the chat
                                // has an other member, it also calls OpenProfileClick, which can
                                // set profileUid.
                                if (c?.isGroup == true) showGroupInfo = true
                                c?.otherMember(me)?.let { OpenProfileClick(it, me) { uid -> profileUid = uid }() }
                            }, verticalAlignment = Alignment.CenterVertically) {
                                Avatar(c?.displayName(me).orEmpty(), 38.dp, c?.displayPhoto(me))
                                Column(Modifier.padding(start = 10.dp)) {
                                    Text(c?.displayName(me).orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    // Typing wins over the member count. In a group, "Ann" typing
                                    // gives "Ann" followed by typingNow, and with no one typing
                                    // the count of members shows. A 1:1 chat shows only typingNow,
                                    // or nothing. c!! is reached only when group is true, which
                                    // needs a loaded chat.
                                    val sub = typingName?.let { if (group) "$it ${t.typingNow}" else t.typingNow }
                                        ?: if (group) t.membersCount(c!!.members.size) else null
                                    if (sub != null) Text(sub, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                                }
                            }
                        },
                        navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, t.back) } },
                        actions = { ChatActions(chat, chatId, me, onBack, onMedia) { showGroupInfo = true } },
                        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
                    )
                    chat?.pinnedMessage?.let { pm ->
                        Row(Modifier.clickable {
                            // The row shows pinnedMessage but scrolls by pinnedMessageId. If that
                            // id is not among the loaded messages, the index is -1 and nothing
                            // scrolls.
                            val i = messages.indexOfFirst { it.id == chat?.pinnedMessageId }
                            if (i >= 0) scope.launch { listState.animateScrollToItem(i) }
                        }.padding(12.dp, 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.PushPin, null, tint = MaterialTheme.colorScheme.primary)
                            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                                Text(t.pinnedMessage, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                                Text(Chats.preview(pm), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            IconButton({ scope.launch { UnpinMessageJob(chatId).invoke() } }) { Icon(Icons.Default.Close, t.unpinMessage) }
                        }
                    }
                }
            },
            bottomBar = {
                Column(Modifier.glass()) {
                    // Drawn above the gate, so upload progress still shows in chats where
                    // ChatInputGate replaces the input.
                    UploadProgress(chatId)
                    (editing ?: replyingTo.value)?.let { r ->
                        Row(Modifier.padding(12.dp, 6.dp, 4.dp, 0.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Editing wins over replying when both are set. The cancel button
                            // clears both.
                            if (editing != null) Icon(Icons.Default.Edit, t.edit, tint = MaterialTheme.colorScheme.primary)
                            else Icon(Icons.AutoMirrored.Filled.Reply, t.replyAction, tint = MaterialTheme.colorScheme.primary)
                            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                                Text(r.senderName, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                                Text(Chats.preview(r), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            IconButton({ replyingTo.value = null; editing = null }) { Icon(Icons.Default.Close, t.cancel) }
                        }
                    }
                    // When the gate drew a bar, the input bar is skipped. The reply or edit row
                    // above stays.
                    if (ChatInputGate(chat, me)) return@Column
                    ChatInputBar(
                        { text, font, mentions ->
                            val reply = replyingTo.value
                            val ed = editing
                            replyingTo.value = null
                            editing = null
                            scope.launch { TextSender(ed, chatId, text, reply, font, mentions, ctx).send() }
                        },
                        { Chats.setTyping(chatId, it) },
                        if (group) chat!!.memberNames - me else emptyMap(),
                        onAttach = { showAttach = true }, onSticker = { showStickers = true },
                        onVoice = { uri, once -> scope.launch { VoiceSender(chatId, uri, once).send() } },
                        initialText = editing?.text,
                    )
                }
            },
        ) { inner ->
            val key: (Any?) -> Any = { (it as Message).id }
            LazyColumn(Modifier.fillMaxSize().padding(inner), listState, PaddingValues(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Groups use different key and content type builders over the same messages and
                // the same id-based key lambda.
                items(
                    messages.size,
                    if (group) ChatItemsKeyGroup(key, messages) else ChatItemsKey(key, messages),
                    if (group) ChatItemsContentTypeGroup(ChatItemsDefaultKeyGroup, messages) else ChatItemsContentType(ChatItemsDefaultKey, messages),
                ) { i ->
                    CompositionLocalProvider(LocalOpenMedia provides { viewing = it }) {
                        // LocalOpenMedia lets any item open the viewer by setting viewing to a
                        // media URL.
                        ChatItemContent(messages, me, otherReceipt, chat, scope, onOpenChat, chatId, reactorsFor, actionTarget, replyingTo)(this, i)
                    }
                }
            }
        }
    }

    // The sheet needs the loaded chat. Its profile callback opens the same UserProfileDialog as
    // the title tap.
    if (showGroupInfo) chat?.let { GroupInfoSheet(it, me, onBack, { showGroupInfo = false }) { uid -> profileUid = uid } }
    // Remembered on scope and onOpenChat, so the dialog gets the same launcher across
    // recompositions.
    profileUid?.let { UserProfileDialog(it, me, { profileUid = null }, remember(scope, onOpenChat) { OpenChatLauncher(scope, onOpenChat) }) }

    // Reactions map an emoji to the ids that chose it and are flattened into one row per pair.
    // Example: 👍 with [a, b] and ❤️ with [a] gives (👍,a), (👍,b), (❤️,a), which is three rows. A
    // null map gives none.
    reactorsFor.value?.let { m ->
        val items = m.reactions.orEmpty().flatMap { (e, uids) -> uids.map { e to it } }
        AlertDialog({ reactorsFor.value = null }, confirmButton = {}, title = { Text(t.reactionsTitle) }, text = {
            LazyColumn {
                items(items.size, contentType = ItemKeyAt(NullItemKey(), items)) { i ->
                    ReactorItemContent(items, me, t, chat, chatId, m, reactorsFor)(this, i)
                }
            }
        })
    }

    // The action sheet: quick reactions, reply, copy, edit, forward, pin / unpin, delete for me, delete for everyone.
    actionTarget.value?.let { m ->
        val c = MaterialTheme.colorScheme.primary
        // Each sheet action clears actionTarget first, so the sheet closes before the action runs
        // or opens another dialog.
        fun act(block: () -> Unit): () -> Unit = { actionTarget.value = null; block() }
        AlertDialog({ actionTarget.value = null }, confirmButton = {}, text = {
            Column {
                // The reaction callback is remembered per chat and message, so a new target gets a
                // new callback.
                val react = remember(chatId, m) { SetReactionCallback(chatId, m) }
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly) {
                    listOf("👍", "❤️", "😂", "😮", "😢", "🙏").forEach { e ->
                        Text(e, Modifier.clickable(onClick = act { react(e) }).padding(6.dp), fontSize = 24.sp)
                    }
                }
                GlassMenuItem(Icons.AutoMirrored.Filled.Reply, t.replyAction, c, act { replyingTo.value = m })
                // Copy appears only for messages with text.
                if (!m.text.isNullOrEmpty()) GlassMenuItem(Icons.Default.ContentCopy, t.copy, c, act { clipboard.setText(AnnotatedString(m.text)) })
                // Only the sender's own text messages can be edited. Editing clears any reply, so
                // the bar shows the edit row and the input starts from the old text.
                if (m.senderId == me && !m.text.isNullOrEmpty()) GlassMenuItem(Icons.Default.Edit, t.edit, c, act { replyingTo.value = null; editing = m })
                GlassMenuItem(Icons.AutoMirrored.Filled.Shortcut, t.forward, c, act { forwardMsg = m })
                // The label flips on whether this message is the pinned one, and that state is
                // passed on so the toggle knows which way to go.
                val pinned = chat?.pinnedMessageId == m.id
                GlassMenuItem(Icons.Default.PushPin, if (pinned) t.unpinMessage else t.pinMessage, c,
                    act { scope.launch { togglePinnedMessage(pinned, chatId, m.id, ctx, ::toast) } })
                GlassMenuItem(Icons.Default.Delete, t.deleteForMe, MaterialTheme.colorScheme.error,
                    act { scope.launch { deleteMessageForMe(chatId, m, ctx, ::toast) } })
                // Delete for everyone is offered only on the user's own messages and opens a
                // confirmation rather than deleting at once.
                if (m.senderId == me) GlassMenuItem(Icons.Default.DeleteForever, t.deleteForEveryone, MaterialTheme.colorScheme.error,
                    act { confirmDeleteEveryone = m })
            }
        })
    }

    // Both dialogs get this screen's scope, so their launched work survives them closing.
    forwardMsg?.let { ForwardPicker(it, me, scope) { forwardMsg = null } }
    confirmDeleteEveryone?.let { DeleteForEveryoneDialog(chatId, it, scope) { confirmDeleteEveryone = null } }
    ChatAttachSheet(chatId, showAttach, { showAttach = false }, scope)
    if (showStickers) AlertDialog({ showStickers = false }, confirmButton = {}, text = {
        StickerPicker { id -> showStickers = false; scope.launch { StickerSender(chatId, id, ctx).send() } }
    })
    // The viewer list leaves out view-once messages, except the one being opened, and keeps only
    // image or video URLs. Example: messages with a (view-once), b and c, with b opened, give [b,
    // c] at index 0. Opening a gives [a, b, c] at index 0.
    viewing?.let { url ->
        val media = messages.filter { !it.viewOnce || it.imageUrl == url }.mapNotNull { it.imageUrl }.filter { Chats.isImage(it) || Chats.isVideo(it) }
        MediaViewer(media, media.indexOf(url), { viewing = null })
    }
}
