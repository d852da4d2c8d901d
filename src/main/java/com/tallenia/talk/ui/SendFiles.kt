package com.tallenia.talk.ui

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap

import com.tallenia.talk.data.Chats

/** Sends each file in turn, reporting overall progress across all of them. */
internal suspend fun sendFiles(uris: List<Uri>, context: Context, chatId: String, onProgress: (Int) -> Unit) {
    uris.forEachIndexed { n, uri ->
        val (mime, name) = fileInfo(context, uri)
        // Each file gets an equal share: with 4 files, the third (n = 2) at 50% reports (200 + 50)
        // / 4 = 62.
        Chats.sendFile(chatId, uri, name, name.substringAfterLast('.', "").ifEmpty { MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) }) { p -> onProgress((n * 100 + p) / uris.size) }
    }
}
