/*
 * Posts an image as an official broadcast and, on failure, toasts the message friendlyError
 * returns, if any.
 */
package com.tallenia.talk.ui

import android.content.Context
import android.net.Uri
import com.tallenia.talk.data.Chats

internal suspend fun chatScreenOfficialImagePicker(uri: Uri, context: Context) {
    runCatching { Chats.officialBroadcast(null, uri) }
        .onFailure { e -> friendlyError(e)?.let { toast(context, it) } }
}
