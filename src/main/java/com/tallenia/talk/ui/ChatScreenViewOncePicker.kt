/*
 * Sends one media Uri to chatId with sendMedia's third argument set to true and relays progress.
 */
package com.tallenia.talk.ui

import android.net.Uri
import com.tallenia.talk.data.Chats

internal suspend fun chatScreenViewOncePicker(chatId: String, uri: Uri, onProgress: (Int) -> Unit) {
    Chats.sendMedia(chatId, uri, true) { onProgress(it) }
}
