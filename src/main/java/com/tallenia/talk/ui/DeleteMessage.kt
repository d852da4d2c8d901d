package com.tallenia.talk.ui

import android.content.Context
import com.tallenia.talk.data.Chats
import com.tallenia.talk.data.Message

/** Delete a message for everyone.
 *  Friendly error on failure, silent on success.
 */
internal suspend fun deleteMessage(
    chatId: String,
    target: Message,
    context: Context,
    toast: (Context, String) -> Unit
) {
    val result = runCatching { Chats.deleteMessage(chatId, target.id) }

    // Only a failure reaches here; a null from friendlyError suppresses the toast entirely.
    result.exceptionOrNull()?.let { e ->
        friendlyError(e)?.let { toast(context, it) }
    }
}
