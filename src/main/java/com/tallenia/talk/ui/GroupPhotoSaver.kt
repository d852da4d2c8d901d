package com.tallenia.talk.ui

import android.content.Context
import android.net.Uri

import com.tallenia.talk.data.Chats

/** Sets the photo of group [chatId] from [uri] and reports the result via toast. */
suspend fun saveGroupPhoto(chatId: String, uri: Uri, t: Str, context: Context) {
    // A failure for which friendlyError returns null shows no toast at all.
    runCatching { Chats.setGroupPhoto(chatId, uri) }
        .onSuccess { toast(context, t.saved) }
        .onFailure { e -> friendlyError(e)?.let { toast(context, it) } }
}
