package com.tallenia.talk.ui

import com.tallenia.talk.data.Chats

/** Remove the group photo (best-effort). */
suspend fun removeGroupPhotoAction(chatId: String) {
    // Any failure is swallowed with no toast and no rethrow.
    runCatching { Chats.removeGroupPhoto(chatId) }
}
