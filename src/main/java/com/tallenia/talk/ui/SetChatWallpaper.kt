package com.tallenia.talk.ui

import android.content.Context
import com.tallenia.talk.data.Chats

/** Set the chat background to the wallpaper [id].
 *  Friendly ✗ on failure; on success, stays silent. */
internal suspend fun setChatWallpaper(
    chatId: String,
    id: String?,
    context: Context,
    toast: (Context, String) -> Unit
) {
    // [id] may be null and is forwarded unchanged; no toast when friendlyError returns null.
    val result = runCatching { Chats.setChatWallpaper(chatId, id) }

    result.exceptionOrNull()?.let { e ->
        friendlyError(e)?.let { toast(context, it) }
    }
}
