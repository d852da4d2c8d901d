package com.tallenia.talk.ui

import android.content.Context
import com.tallenia.talk.data.Chats

/** Toggle pinned message (unpin the current pin if [isPinnedMsg], else pin [mid]).
 *  Friendly error on ✗, silent on ✓. */
internal suspend fun togglePinnedMessage(
    isPinnedMsg: Boolean,
    chatId: String,
    mid: String,
    context: Context,
    toast: (Context, String) -> Unit
) {
    val result = runCatching {
        // [mid] is ignored when unpinning; unpin takes only the chat id.
        if (isPinnedMsg) Chats.unpinMessage(chatId) else Chats.pinMessage(chatId, mid)
    }

    // A null from friendlyError shows nothing.
    result.exceptionOrNull()?.let { e ->
        friendlyError(e)?.let { toast(context, it) }
    }
}
