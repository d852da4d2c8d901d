/*
 * Lets the user pick one of their chats to forward a piece of text into. The screen collects the
 * chat list from Chats.myChats, shows a short preview of the text, then lists one row per chat.
 * Tapping a row sends the text with Chats.sendText in a coroutine and reports that chat's id
 * through onSent once the send succeeds. A shared sending flag disables all rows while a send is
 * running. onBack is only wired to the top bar's back button.
 */
package com.tallenia.talk.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.tallenia.talk.data.Auth
import com.tallenia.talk.data.Chats

import kotlinx.coroutines.launch

// 转发时选择目标会话。`text` 是要转发出去的消息文本。
@Composable
fun ShareTargetScreen(text: String, onSent: (String) -> Unit, onBack: () -> Unit) {
    val s = I18n.current
    // The uid is only used to find the other member of one-to-one chats, which gives their row
    // title.
    val uid = Auth.uid ?: ""
    // remember keeps the same flow across recompositions, so the subscription isn't restarted on
    // every redraw. The value is null until the first emission arrives.
    val chats = remember { Chats.myChats() }.collectAsState(initial = null).value
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The flag is held in remember, so it survives recomposition but is shared by every row below.
    var sending by remember { mutableStateOf(false) }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(s.forwardTo) },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, s.back) }
            }
        )
    }) { pad ->
        Column(Modifier.padding(pad)) {
            // 显示要转发内容的预览（截断）
            Text(
                text,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3
            )
            HorizontalDivider()

            LazyColumn {
                // While the list is still null (loading), it is shown as empty. Keying rows by
                // chat id keeps each row's state tied to its chat if the list changes order.
                items(chats ?: emptyList(), key = { it.id }) { chat ->
                    val title = if (chat.isGroup) chat.title else (chat.memberNames[chat.otherMember(uid)] ?: "")
                    // Group rows show chat.title; other rows show the name that memberNames maps
                    // to the other member, or nothing if that member has no entry.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !sending) {
                                // Set before launching, so every row is disabled at once and a
                                // second tap can't send twice; only a failed send turns it false
                                // again, so another chat can be picked.
                                sending = true
                                // The scope is tied to this composition, so leaving the screen
                                // cancels a send that is still running.
                                scope.launch {
                                    // onSent gets the chat id only once the send went through.
                                    runCatching { Chats.sendText(chat.id, text) }
                                        .onSuccess { onSent(chat.id) }
                                        .onFailure { e -> sending = false; friendlyError(e)?.let { toast(context, it) } }
                                }
                            }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The avatar is built from the same title text shown beside it.
                        Avatar(title)
                        Spacer(Modifier.width(12.dp))
                        Text(title)
                    }
                }
            }
        }
    }
}
