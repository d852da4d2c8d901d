package com.tallenia.talk.ui

import android.content.Context
import com.tallenia.talk.data.Chats
import com.tallenia.talk.data.Message

/**
 * "Delete Message -> for me".
 * Hides the message for the current user only.
 * A friendly ✗ on failure, silence on success.
 */
internal suspend fun deleteMessageForMe(
    chatId: String,
    m: Message,
    context: Context,
    toast: (Context, String) -> Unit
) {
    // Only [m].id reaches the backend; failures become a toast unless friendlyError yields null.
    val result = runCatching { Chats.deleteMessageForMe(chatId, m.id) }

    result.exceptionOrNull()?.let { e ->
        friendlyError(e)?.let { toast(context, it) }
    }
}
