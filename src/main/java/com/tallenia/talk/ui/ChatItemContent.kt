/*
 * Renders one chat row per list index: system messages go to SystemMessageRow, and all others go
 * to MessageBubble. For ordinary messages it works out a delivery tick, a sender label shown only
 * in groups, and a map from display name to member id. Each callback is wrapped in remember, keyed
 * on the message and, where used, chatId or the scope and opener. This keeps the same callback
 * object across recompositions until those keys change. The caller's MutableState holders are
 * passed into the callbacks unchanged, so the row and the screen share that state.
 */
package com.tallenia.talk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.tallenia.talk.data.Chat
import com.tallenia.talk.data.Chats
import com.tallenia.talk.data.Message

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ChatItemContent(
    private val items: List<Message>,
    private val me: String,
    private val otherReceipt: Pair<Long, Long>?,
    private val chat: Chat?,
    private val coroutineScope: CoroutineScope,
    private val onOpenChat: (String) -> Unit,
    private val chatId: String,
    private val reactorsFor: MutableState<Message?>,
    private val actionTarget: MutableState<Message?>,
    private val replyingTo: MutableState<Message?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        if (m.isSystem) {
            SystemMessageRow(m)
        } else {
            val mine = m.senderId == me
            val tick = when {
                !mine -> TickState.NONE
                // With no receipt pair, every message of our own shows as SENT.
                otherReceipt == null -> TickState.SENT
                // Read time (second) is checked before delivered time (first); with a receipt of
                // (100, 80), a message at 70 is READ, at 90 DELIVERED and at 120 SENT.
                m.time <= otherReceipt.second -> TickState.READ
                m.time <= otherReceipt.first -> TickState.DELIVERED
                else -> TickState.SENT
            }
            MessageBubble(
                m.text,
                m.imageUrl,
                tick,
                m.time,
                mine,
                if (chat != null && chat.isGroup && !mine) {
                    // Only other people's messages in group chats get a sender label; our own
                    // messages and one-to-one chats pass null.
                    m.senderName
                } else {
                    null
                },
                m.fileName,
                m.lat,
                m.lng,
                m.contactName,
                m.contactPhone,
                m.replyToName,
                m.replyToText,
                m.album,
                m.sticker,
                m.edited,
                m.reactionCounts,
                m.myReaction(me),
                m.font,
                m.viewOnce,
                m.viewed,
                m.mentions?.let { me in it } == true,
                if (chat != null && chat.isGroup) {
                    // Member display name -> member id
                    chat.memberNames.entries.associate { (uid, name) -> name to uid }
                } else {
                    // The map is memberNames reversed; if two members share a display name, the
                    // later entry wins.
                    emptyMap()
                },
                remember(coroutineScope, onOpenChat) { OpenChatLauncher(coroutineScope, onOpenChat) },
                remember(chatId, m) { SetReactionCallback(chatId, m) },
                remember(m) { ShowReactorsCallback(m, reactorsFor) },
                remember(chatId, m) { { coroutineScope.launch { Chats.deleteMessage(chatId, m.id) } } },
                remember(m) { SetActionTargetCallback(m, actionTarget) },
                remember(m) { SetReplyingToCallback(m, replyingTo) },
                remember(chatId, m) { MarkViewedCallback(chatId, m) },
            )
        }
    }
}
