/*
 * Sends one media Uri to chatId and forwards each progress value to onProgress.
 */
package com.tallenia.talk.ui

import android.net.Uri
import com.tallenia.talk.data.Chats

internal suspend fun chatScreenVideoCamera(chatId: String, uri: Uri, onProgress: (Int) -> Unit) {
    Chats.sendMedia(chatId, uri) { onProgress(it) }
}
