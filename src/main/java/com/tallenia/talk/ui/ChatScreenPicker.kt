/*
 * Sends picked Uris to a chat, as one album when there are more than five, otherwise one at a
 * time.
 */
package com.tallenia.talk.ui

import android.net.Uri
import com.tallenia.talk.data.Chats

internal suspend fun chatScreenPicker(uris: List<Uri>, chatId: String, onProgress: (Int) -> Unit) {
    if (uris.size > 5) {
        Chats.sendAlbum(chatId, uris) { onProgress(it) }
    } else {
        // Each item fills its share of the range; for example, item 1 of 2 at 50 reports
        // (100+50)/2 = 75.
        uris.forEachIndexed { i, u ->
            Chats.sendMedia(chatId, u) { sub -> onProgress((i * 100 + sub) / uris.size) }
        }
    }
}
