package com.tallenia.talk.ui

import android.content.Context
import com.tallenia.talk.data.Chats

/** Delete the whole conversation, then navigate back.
 *  [onBack] is only called once the delete succeeded; on failure a friendly
 *  error is shown through [toast] instead.
 */
internal suspend fun deleteChatAndBack(
    chatId: String,
    onBack: () -> Unit,
    context: Context,
    toast: (Context, String) -> Unit
) {
    val result = runCatching { Chats.deleteChat(chatId) }
    // onBack runs outside runCatching, so an exception it throws propagates instead of becoming a
    // toast.
    if (result.isSuccess) {
        onBack()                                  // only leave once it's really gone
    }
    // A null from friendlyError means no toast.
    result.exceptionOrNull()?.let { e ->
        friendlyError(e)?.let { toast(context, it) }
    }
}
