package com.tallenia.talk.ui

import android.content.Context
import android.net.Uri
import com.tallenia.talk.data.Chats
import com.tallenia.talk.data.Server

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

/** Uploads [uri] and sets it as this chat's wallpaper; failures are shown as a toast. */
internal suspend fun setChatWallpaper(uri: Uri, chatId: String, context: Context) {
    // The wallpaper is set only after the upload succeeds; a failure in either step gives one
    // toast.
    try { Chats.setChatWallpaper(chatId, Server.upload("profile", uri)) } catch (e: Throwable) {
        friendlyError(e)?.let { toast(context, it) }
    }
}
